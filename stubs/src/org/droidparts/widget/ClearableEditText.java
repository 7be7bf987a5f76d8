// Stand-in for the DroidParts ClearableEditText widget (not served): a plain EditText.
package org.droidparts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ClearableEditText extends EditText {

	public ClearableEditText(Context a_context, AttributeSet a_attrs) {
		super(a_context, a_attrs);
	}
}
