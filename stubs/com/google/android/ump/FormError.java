// Stand-in for the consent SDK's form error: never raised here.
package com.google.android.ump;

public class FormError {
    private FormError() {
    }
}
