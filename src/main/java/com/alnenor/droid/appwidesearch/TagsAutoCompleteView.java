/*
 * Turns comma-ended entries in a multi-token autocomplete field into tappable tag chips, each
 * covered by an ImageSpan drawn from the tag layout and a ClickableSpan that deletes it. A
 * TextWatcher spots a typed comma and calls addOrCheckSpannable, which finds the tag's start,
 * builds the chip and hands the text to setSpannableText for a deferred setText. Guard flags keep
 * the watcher from reacting to these programmatic edits until resetFlags or the resetTextPosition
 * runnable clears them. Chipped tags leave the adapter's suggestions and return when deleted, and
 * update loads a whole tag list through the same path.
 */
package com.alnenor.droid.appwidesearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class TagsAutoCompleteView extends MultiAutoCompleteTextView {

	/**
	 * Used to inflate the tag layout in getBitmapFromText.
	 */
	private Context mContext;

	public TagsAutoCompleteView(Context context) {
		super(context);
		init(context);
	}

	public TagsAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TagsAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public boolean isCharaterAdded = true;
	/**
	 * Tag list joined with trailing commas by update, e.g. "red,blue,"; setSpannableText cuts each
	 * following tag out of it.
	 */
	private String mLastText;
	private MultiAutoCompleteTextView.Tokenizer mTokenizer;
	/**
	 * True while code rather than the user is changing the text; the watcher then skips chip
	 * creation and suggestion restoring.
	 */
	public boolean isTextAdditionInProgress = false;
	/**
	 * Set by deleteString so afterTextChanged does not restore the deleted tag a second time;
	 * cleared by the resetTextPosition runnable.
	 */
	public boolean isTextDeletedFromTouch = false;
	private int beforeChangeIndex = 0;
	private int afterChangeIndex = 0;
	/**
	 * Text length at the last change, letting onTextChanged tell growth from deletion.
	 */
	private int stringLength = 0;
	private String changeString = "";
	/**
	 * End offsets of each tag in mLastText, e.g. [4, 9] for "red,blue,"; consumed from the front
	 * as each chip is made.
	 */
	private List<Integer> mIndexes = J.newArrayList();

	/**
	 * A threshold of 1 shows suggestions after one typed character; the custom tokenizer ends a
	 * picked suggestion with a bare comma.
	 */
	public void init(Context context) {
		mContext = context;
		addTextChangedListener(textWatcher);
		setThreshold(1);
		mTokenizer = new CustomCommaTokenizer();
		setTokenizer(mTokenizer);
	}

	private Interfaces.OnStartSearch mOnSearch;

	/**
	 * Chips the text between the tag's start and the comma at startIndex - 1, startIndex being the
	 * cursor just past that comma. For "ab,cd," with startIndex 6: startPoint is 5, the backward
	 * scan finds the comma at 2, the existing chip over 0..2 moves spanEnd to 3, and "cd" at 3..5
	 * gets both spans.
	 */
	public void addOrCheckSpannable(CharSequence charSequence,
			int startIndex) {

		boolean checkSpannable = false;
		SpannableStringBuilder spannable;
		int startPoint = -1, spanEnd = 0;
		String overallString;

		// Initial setup and checks
		if (charSequence == null) {
			checkSpannable = true;
			charSequence = getText();
			startPoint = getSelectionEnd();
			if (startPoint < 1) {
				startPoint = 1;
			}
			overallString = getText().toString();
			if (TextUtils.isEmpty(overallString.trim())) {
				return;
			}
		} else {
			overallString = charSequence.toString();
			startPoint = (startIndex - 1);
		}

		L.p("======== OverallString: " + overallString + " is " + overallString.length() + " and start index at: " + (startPoint), false);

		// Scans left from the character before the comma; spanEnd stays 0 when no earlier comma
		// exists, so the first tag starts at 0.
		for (int i = startPoint - 1; i >= 0; i--) {
			L.p("Trying char at: " + i, false);
			Character cha = overallString.charAt(i);
			if (Character.valueOf(cha).equals(',')) {
				spanEnd = (i);
				break;
			}
		}
		L.p("====== Span End at: " + spanEnd, false);

		spannable = new SpannableStringBuilder(charSequence);

		int cursorCurrentPoint = getSelectionEnd();
		// With the cursor before the end of the text, only spans before the found comma are
		// searched; otherwise the whole text is.
		boolean addedFromFirst = cursorCurrentPoint < overallString.length();

		boolean someUnknownChange = false;
		ClickableSpan[] spansToCheck = spannable.getSpans(0, addedFromFirst ? spanEnd : spannable.length(), ClickableSpan.class);
		L.p("Got spans: " + spansToCheck.length, false);
		// When chips exist, the tag starts after the furthest chip end rather than after the
		// scanned comma.
		if (spansToCheck.length > 0) {
			ClickableSpan cSpan = spansToCheck[spansToCheck.length - 1];
			int agaiIndex = spannable.getSpanEnd(cSpan);
			ClickableSpan firstSpan = spansToCheck[0];

			int end = 0;
			for (int i = 0; i < spansToCheck.length; i++) {
				ClickableSpan cns = spansToCheck[i];
				int val = spannable.getSpanEnd(cns);
				if (end < val) {
					end = val;
				}
			}

			spanEnd = end;
			// A chip must be followed by a comma; if not, one is inserted into the builder and
			// startPoint moves up by one, while someUnknownChange records that overallString, left
			// as it was, now lags the builder by one.
			if (spanEnd < overallString.length()) {
				Character cha = overallString.charAt(spanEnd);
				if (Character.valueOf(cha).equals(',')) {
					spanEnd++;
				} else {
					spannable.insert(spanEnd, ",");
					spanEnd++;
					startPoint++;
					someUnknownChange = true;
				}
			}
		}

		if (startPoint > -1 && spanEnd > -1) {
			L.p("Checking spannable? " + checkSpannable, false);
			if (checkSpannable) {
				ClickableSpan[] spans = someUnknownChange ? spannable.getSpans(spanEnd - 1, startPoint - 1, ClickableSpan.class) : spannable.getSpans(spanEnd, startPoint, ClickableSpan.class);
				if (spans.length <= 0) {
					if (startPoint > spanEnd) {
						spannable.replace(spanEnd, startPoint, "");
					}
				}
			} else {

				// Needs at least one character between tag start and comma: a lone comma at 0
				// gives startPoint 0 and spanEnd 0, so |-1 - 0| = 1 and no chip is made.
				if ((Math.abs(((spanEnd - 1) - startPoint)) > 1)) {

					String userInputString = "";
					// Offsets drop by one after an inserted comma, since overallString lacks it.
					userInputString = someUnknownChange ? overallString
							.substring(spanEnd - 1, startPoint - 1)
							: overallString.substring(spanEnd, startPoint);
					String trimString = userInputString.trim();

					L.p("Trimmed String: " + trimString + " | SUC: "
							+ someUnknownChange + " | UIS: " + userInputString,
							false);
					// A blank tag is removed with its comma: in "ab, ," with a chip on "ab" and
					// startIndex 5, spanEnd 3 and startPoint 4 give " ", and 3..5 is cut.
					if (trimString.length() == 0) {
						spannable.replace(spanEnd, startPoint + 1, "");
					} else {
						Character lastCharacter = userInputString
								.charAt(userInputString.length() - 1);
						if (lastCharacter == ',' && (spanEnd - 1) >= 0
								&& (startPoint - 1) >= 0) {
							L.p("User Input String before: " + userInputString,
									false);
							userInputString = overallString.substring(
									spanEnd - 1, startPoint - 1);
						}
						L.p("User Input String after: " + userInputString,
								false);
						BitmapDrawable bmpDrawable = getBitmapFromText(userInputString);
						bmpDrawable.setBounds(0, 0,
								bmpDrawable.getIntrinsicWidth(),
								bmpDrawable.getIntrinsicHeight());
						// A span may start at 0, so the first tag in the field also gets a chip
						// and click target.
						if (spanEnd >= 0 && startPoint > 0)
							spannable.setSpan(new ImageSpan(bmpDrawable),
									spanEnd, startPoint,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// LinkMovementMethod is what delivers taps to the ClickableSpan's onClick.
						setMovementMethod(LinkMovementMethod.getInstance());

						ClickableSpan clickSpan = new ClickableSpan() {
							public void onClick(View v) {
								deleteString();
							}
						};

						if (spanEnd >= 0 && startPoint > 0)
							spannable.setSpan(clickSpan, spanEnd, startPoint,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					}
				}

				L.p("Calling set Spannable... ", false);
				// Runs whether or not a chip was made, so the deferred callback still clears the
				// flag and re-enables the field.
				setSpannableText(spannable);
			}
		}
	}

	/**
	 * Defers the setText by 20 ms, until after the current text-change callbacks return. When
	 * update queued tag offsets, each run drops the offset just handled and, if another remains,
	 * appends the next slice of mLastText and chips it through addOrCheckSpannable; once the queue
	 * is empty the cursor goes to the end, the keyboard opens, and the flag and enabled state are
	 * restored.
	 */
	public void setSpannableText(final Spannable ssb) {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				L.p("Finally setting spannable: " + String.valueOf(ssb), false);
				setText(ssb);
				int len;
				if (mIndexes.isEmpty() && (len = getText().toString().length()) > 0) {
					setSelection(len);
					BarzSearchActivity.showKeyboard(TagsAutoCompleteView.this);
					resetFlags();
					setEnabled(true);
				} else if (!mIndexes.isEmpty()) {
					// For "red,blue," with offsets [4, 9]: 4 is dropped, "blue," (4..9) is
					// appended, and addOrCheckSpannable runs with startIndex 9.
					int index = mIndexes.remove(0);
					if (!mIndexes.isEmpty()) {
						isTextAdditionInProgress = true;
						final int newIndex = mIndexes.get(0);
						String newString = mLastText.substring(index, newIndex);
						L.p("New String: " + newString + " at index " + newIndex, false);
						getText().append(newString);
						setSelection(newIndex);
						L.p("--------- AORCS from: AORCS Index", false);
						addOrCheckSpannable(getText(), newIndex);
					} else if ((len = getText().toString().length()) > 0) {
						L.p("Setting selection to: " + len, false);
						setSelection(len);
						BarzSearchActivity.showKeyboard(TagsAutoCompleteView.this);
						resetFlags();
						setEnabled(true);
					}
				} else {
					resetFlags();
					setEnabled(true);
				}
			}
		}, 20);

	}

	/**
	 * Clears both guard flags and syncs stringLength to the current text so the watcher does not
	 * read it as new growth, then puts the cursor at the end and re-enables input.
	 */
	private Runnable resetTextPosition = new Runnable() {
		@Override
		public void run() {
			isTextAdditionInProgress = false;
			stringLength = getText().toString().length();
			isTextDeletedFromTouch = false;
			setMovementMethod(LinkMovementMethod.getInstance());
			setSelection(stringLength);
			setEnabled(true);
		}
	};

	/**
	 * Replaces the selection with a chip for text; start may exceed end, hence min and max. No
	 * comma is added.
	 */
	public void addTextView(String text) {

		int[] startEnd = getSelectionStartAndEnd();
		int start = startEnd[0];
		int end = startEnd[1];
		BitmapDrawable bitmapDrawable = getBitmapFromText(text);
		SpannableStringBuilder spannableStringBuilder = addSpanText(text,
				bitmapDrawable);
		getText().replace(Math.min(start, end), Math.max(start, end),
				spannableStringBuilder, 0, spannableStringBuilder.length());
	}

	/**
	 * Wraps ss in a new builder carrying a chip image and a ClickableSpan that deletes the tag.
	 */
	public SpannableStringBuilder addSpanText(String ss,
			BitmapDrawable bd) {
		// ImageSpan sizes itself from the drawable's bounds, which stay empty until set here.
		bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
		int spanStart = -1, spanEnd = -1;
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append((CharSequence) ss);
		// This is always 0 for a fresh builder, so both spans cover the whole tag.
		spanStart = builder.length() - ss.length();
		spanEnd = builder.length();
		if (spanStart >= 0 && spanEnd > 0)
			builder.setSpan(new ImageSpan(bd), spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Needed here as well so the new ClickableSpan receives taps.
		setMovementMethod(LinkMovementMethod.getInstance());

		ClickableSpan clickSpan = new ClickableSpan() {
			public void onClick(View v) {
				deleteString();
			}
		};

		spanStart = builder.length() - ss.length();
		spanEnd = builder.length();
		if (spanStart >= 0 && spanEnd > 0)
			builder.setSpan(clickSpan, spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	private void resetTextPosition() {
		// Waits 50 ms, which follows the 10 ms setText posted by deleteString.
		new Handler().postDelayed(resetTextPosition, 50);
	}

	/**
	 * Runs from a chip's ClickableSpan and takes the current selection as that chip's range, since
	 * LinkMovementMethod selects a link's range when it is pressed. Input stays disabled and both
	 * flags set until resetTextPosition clears them. The tag text returns to the suggestions
	 * before the text is cut.
	 */
	private void deleteString() {
		setEnabled(false);
		int[] startEnd = getSelectionStartAndEnd();
		int i = startEnd[0];
		int j = startEnd[1];
		isTextDeletedFromTouch = true;
		isTextAdditionInProgress = true;
		final SpannableStringBuilder sb = new SpannableStringBuilder(getText());
		String text = sb.subSequence(Math.min(i, j), Math.max(i, j))
				.toString();
		restoreString(text);
		boolean hasCommaAtLast = true;

		// Probes whether a trailing comma follows the selected tag
		try {
			// subSequence throws once j + 1 passes the end, so the flag turns false only for a tag
			// at the very end: in "ab,cd", selecting 3..5 removes 3..5, while selecting 0..2
			// removes 0..3 with its comma.
			sb.subSequence(Math.min(i, j + 1), Math.max(i, j + 1))
					.toString();
		} catch (Exception e) {
			hasCommaAtLast = false;
		}

		sb.replace(Math.min(i, hasCommaAtLast ? (j + 1) : j), Math.max(i,
				hasCommaAtLast ? (j + 1) : j), "");
		// setText is posted 10 ms later instead of running inside the click handling.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				TagsAutoCompleteView.this.setText(sb);
				resetTextPosition();
			}
		}, 10);

	}

	/**
	 * An UNSPECIFIED measure lets the detached view take its natural size and layout applies it,
	 * since an inflated view without a parent has zero width and height until then. The
	 * drawing-cache bitmap is copied because destroyDrawingCache releases the cache.
	 */
	public static BitmapDrawable textViewToBitmapDrawable(View view) {

		final int specW = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		final int specH = specW;
		view.measure(specW, specH);

		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(c);
		view.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = view.getDrawingCache();
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		view.destroyDrawingCache();
		return new BitmapDrawable(viewBmp);
	}

	/**
	 * Builds a chip image for message and drops message from the suggestions, so getAdapter() must
	 * already return an AutoCompleteAdapter, and the tag layout's root must be a TextView.
	 */
	private BitmapDrawable getBitmapFromText(String message) {
		L.p("Creating Bitmap for: " + message, false);
		View view = View.inflate(mContext, R.layout.tag, null);
		TextView textView = (TextView) view;
		textView.setText(message);
		BitmapDrawable bitmapDrawable = textViewToBitmapDrawable(textView);
		((AutoCompleteAdapter) getAdapter()).remove(message);
		return bitmapDrawable;
	}

	public void resetFlags() {
		isTextAdditionInProgress = false;
	}

	private void restoreAutoComplete() {
	}

	/**
	 * Puts a removed tag back into the suggestions; needs the same AutoCompleteAdapter as
	 * getBitmapFromText.
	 */
	private void restoreString(String subString) {
		AutoCompleteAdapter adapter = (AutoCompleteAdapter) getAdapter();
		adapter.restore(subString);
	}

	/**
	 * Selection offsets are -1 when there is no selection, so both are clamped to 0; start may
	 * still be greater than end.
	 */
	private int[] getSelectionStartAndEnd() {
		int[] startEnd = new int[2];
		startEnd[0] = getSelectionStart() < 0 ? 0 : getSelectionStart();
		startEnd[1] = getSelectionEnd() >= 0 ? getSelectionEnd() : 0;
		return startEnd;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Gaining focus clears stale flags and moves the cursor to the end after 50 ms.
		if (focused) {
			resetTextPosition();
		}
	}

	/**
	 * Replaces the field's content with chips for added. For ["red", "blue"], mLastText becomes
	 * "red,blue," and mIndexes [4, 9]; only "red," is set here, and setSpannableText appends the
	 * rest one tag at a time. An empty list, or a first entry DataUtils.isEmpty accepts, only
	 * clears the field.
	 */
	public void update(List<String> added) {
		setText("");
		if (!added.isEmpty() && !DataUtils.isEmpty(added.get(0))) {
			// Input stays disabled until setSpannableText has handled the last tag.
			setEnabled(false);
			StringBuilder sb = new StringBuilder();
			int index = 0;
			for (String userInputString : added) {
				userInputString += ",";
				sb.append(userInputString);
				index += userInputString.length();
				mIndexes.add(index);
			}
			mLastText = sb.toString();
			L.p("Text: " + mLastText + ", Index: " + index + ", " + mLastText.length(), false);

			final String text = mLastText.substring(0, mIndexes.get(0));
			setText(text);
			setSelection(text.length());
			L.p("--------- AORCS from: update", false);
			// Set before the call so the watcher ignores the chip's setText.
			isTextAdditionInProgress = true;
			addOrCheckSpannable(getText(), mIndexes.get(0));
		}
	}

	/**
	 * CommaTokenizer ends a picked suggestion with ", "; dropping the last character leaves e.g.
	 * "red," so the text ends in the comma the watcher looks for.
	 */
	public class CustomCommaTokenizer extends CommaTokenizer {
		@Override
		public CharSequence terminateToken(CharSequence text) {
			CharSequence charSequence = super.terminateToken(text);
			return charSequence.subSequence(0, charSequence.length() - 1);
		}

	}

	public void setOnSearch(Interfaces.OnStartSearch onSearch) {
		mOnSearch = onSearch;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter is always consumed, so it never reaches the text, and it starts a search when a
		// listener is set.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			L.p("Just ignored enter", false);
			if (mOnSearch != null)
				mOnSearch.onSearch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String addedString = s.toString();
			/*
			 * If any text is being added
			 */
			if (!isTextAdditionInProgress
					&& stringLength < addedString.length()) {
				if (!TextUtils.isEmpty(addedString.trim())) {
					int startIndex = getSelectionEnd();
					if (startIndex < 1) {
						startIndex = 1;
					}
					String string = Character.toString(addedString
							.charAt(startIndex - 1));
					if (string.equals(",")) {
						// Set before the call so the deferred setText does not re-enter here.
						isTextAdditionInProgress = true;
						addOrCheckSpannable(s, startIndex);
					}
				}
			}
			// Updated on every change, programmatic ones included.
			stringLength = addedString.length();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Records the cursor and text before the edit for afterTextChanged.
			beforeChangeIndex = getSelectionStart();
			changeString = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			afterChangeIndex = getSelectionEnd();
			// On a shrink not caused by a chip tap or by code, the erased slice of changeString,
			// from the new cursor to the old one, goes back to the suggestions without commas. A
			// backspace moving the cursor from 5 to 4 yields the single erased character; a bad
			// range leaves text empty and nothing is restored.
			if (!isTextDeletedFromTouch
					&& s.toString().length() < changeString.length()) {
				/*
				 * Text deleted from the keyboard goes back to the suggestions
				 */
				if (!isTextAdditionInProgress) {
					String text = "";
					try {
						text = changeString.substring(afterChangeIndex,
								beforeChangeIndex);
					} catch (Exception e) {
					}
					if ((text.length() > 0) && (text.contains(","))) {
						text = text.replace(",", "");
					}
					if (!TextUtils.isEmpty(text.trim())) {
						restoreString(text);
					}
				}
			}
		}
	};
}
