/*
 * Lets a caller ask an implementer for its currently selected support fragment.
 */
package uz.via.android.utility;

import android.support.v4.app.Fragment;

public interface FragmentProvider {
	Fragment getSelected();
}
