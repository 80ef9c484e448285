/*
 * Shows a text that needs more lines than the limit as its longest start that fits, ending in an
 * ellipsis, while keeping the whole text for later cuts. Callers' changes to the text, size or
 * limit only mark the view stale, and the cut is made at the next onDraw, once the view has a
 * width. The view's own setText goes back through onTextChanged, and programmaticChange stops that
 * call from storing the cut text as the full one.
 */
package com.ixrezo.RestaurantesBolivia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that cuts a text longer than its maximum number of lines and ends the last line
 * with an ellipsis ("…"), which TextView itself does only for a single line on old Android
 * versions. The full text is kept and cut again when the text, the size or the limit changes.
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";

	/*
	 * No field initializers: TextView's constructor already calls setMaxLines and setText, and
	 * an initializer would overwrite what they stored.
	 */

	/** The text as set by the callers, before cutting. */
	private CharSequence fullText;
	/** The maximum number of lines; 0 or less means no limit. */
	private int maxLines;
	/** True while this class replaces the shown text, so the full text is not overwritten. */
	private boolean programmaticChange;
	/** True when the shown text must be cut again before drawing. */
	private boolean stale;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		// Marks the view stale so the next draw cuts again with the new limit. Raising it from 2
		// to 4 lets more of the stored full text show again.
		this.stale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Only text set from outside is stored as the full text. The cut text that resetText sets
		// arrives here with the flag on and is ignored.
		if (!programmaticChange) {
			fullText = text;
			stale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (stale)
			resetText();
		super.onDraw(canvas);
	}

	/**
	 * Shows the full text, or, when it needs more lines than allowed, its longest start that fits
	 * in them together with the ellipsis.
	 */
	private void resetText() {
		// Cleared first. The setText below leaves it false, since onTextChanged skips programmatic
		// changes.
		stale = false;
		if (fullText == null)
			return;
		CharSequence workingText = fullText;
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// With no limit, or before layout has given the view a width above 0, the full text is
		// shown uncut.
		if (maxLines > 0 && width > 0) {
			Layout layout = createWorkingLayout(workingText, width);
			if (layout.getLineCount() > maxLines) {
				// End offset of the last allowed line. With maxLines 3, the first guess is the
				// text up to the end of line index 2.
				int end = layout.getLineEnd(maxLines - 1);
				CharSequence cut = fullText.subSequence(0, end);
				// Adding the ellipsis can push the text onto one more line, so one character at a
				// time is dropped until the trimmed text plus the ellipsis fits. This builds a new
				// layout for each dropped character, and if nothing fits, only the ellipsis is
				// shown.
				while (cut.length() > 0
						&& createWorkingLayout(trimEnd(cut) + ELLIPSIS, width).getLineCount() > maxLines)
					cut = cut.subSequence(0, cut.length() - 1);
				workingText = trimEnd(cut) + ELLIPSIS;
			}
		}
		// Compared as plain strings, so a text equal to the one shown is not set again.
		if (!workingText.toString().equals(getText().toString())) {
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
	}

	private Layout createWorkingLayout(CharSequence text, int width) {
		// Line spacing does not change where lines break, so the defaults serve.
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	}

	/**
	 * Drops trailing whitespace so the ellipsis follows the last visible character: "hola "
	 * becomes "hola" before the ellipsis is added. The result is a plain String, so any spans are
	 * lost.
	 */
	private static String trimEnd(CharSequence text) {
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
			end--;
		return text.subSequence(0, end).toString();
	}
}
