/*
 * FileProvider subclass adding no behaviour, only a distinct class name.
 */
package be.raldavex.dkvbelgium;

import android.support.v4.content.FileProvider;

public class DocumentFileProvider extends FileProvider {
}
