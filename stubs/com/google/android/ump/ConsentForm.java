// Stand-in for UMP's consent form, as a type.
package com.google.android.ump;

public interface ConsentForm {
}
