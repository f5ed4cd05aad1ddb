/*
 * Fragment that displays the diagnose layout and adds no behaviour of its own.
 */
package be.raldavex.dkvbelgium;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.diagnose)
public class EDiagnoseFragment
        extends DKVFragment
{

}
