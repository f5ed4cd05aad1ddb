/*
 * Otto event bus kept as a single app-wide instance.
 */
package be.raldavex.dkvbelgium;

import com.squareup.otto.Bus;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EventBus extends Bus {
}
