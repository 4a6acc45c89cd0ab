// Stand-in for UMP's form error, as a type.
package com.google.android.ump;

public class FormError {
}
