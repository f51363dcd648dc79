/*
 * Shows robot replies whose text blocks are marked with square brackets. setText and onDraw share
 * state through the laid-out text: when given a SpannableStringBuilder with newlines and brackets,
 * setText adds a blank line before and after each line that holds both brackets. onDraw then looks
 * for those blank lines and draws a thin grey divider where the block below is bracketed. Any
 * error in onDraw is caught, so the text still draws.
 */
package cn.lorrolor.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

/**
 * 机器人回复文字的格式
 */

public class RobotTextView extends AppCompatTextView {

	public RobotTextView(Context context) {
		super(context);
	}
	
	public RobotTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        
    } 

	
	public RobotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
	      
        super(context, attrs, defStyleAttr);
      
	}

	/**
	 * The builder passed in is changed in place. For example, "a\n[b]\nc" becomes "a\n\n[b]\n\nc",
	 * with one newline inserted after "a" and one after "[b]".
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text instanceof SpannableStringBuilder) {
			// robot 分条回答 ， 分块处理 回复提供模板。
			if (text.toString().contains("\n") && text.toString().contains("[") && text.toString().contains("]")) {
				SpannableStringBuilder spb = (SpannableStringBuilder) text;
				// 处理每个回复块。
				String temp[] = text.toString().split("\n");
				String chatText = text.toString();
				String foreString = chatText.substring(0, chatText.indexOf("["));
				String behindString = chatText.substring(chatText.lastIndexOf("]"));
				if (foreString.contains("\n\n")) {
					num1 = foreString.split("\n\n").length;
				}
				if (behindString.contains("\n\n")) {
					num2 = behindString.split("\n\n").length;
				}
				int pos = 0;
				// pos follows positions in the growing builder. It adds the previous line's
				// length, then 1 to step over the original newline, or 2 when a newline was
				// inserted there. For "a\n[b]\nc", pos is 1, then 3, then 6, then 8.
				for (int i = 1; i < temp.length; i++) {
					pos += temp[i - 1].length();
					if ((temp[i].contains("[") && temp[i].contains("]")) || (temp[i - 1].contains("[") && temp[i - 1].contains("]"))) {
						spb.insert(pos, "\n");
						pos += 2;
					} else {
						pos += 1;
					}
				}
				super.setText(spb, type);
			} else {
				super.setText(text, type);
			}
		} else {
			super.setText(text, type);
		}
	}

	int num1 = 0;
	int num2 = 0;

	private Paint paint = new Paint(); // 用来画线
	@Override
	protected void onDraw(Canvas canvas) {

		// 容错处理，出错时仍调用父类方法绘制
		try {
			Layout layout = getLayout();

			String text = getText().toString();

			int realLineNum = getLineCount();

			int width = getWidth();
			// This is the average line height. A line count of 0 would throw here, and the catch
			// below handles it.
			int heightLineStr = getHeight() / realLineNum;

			int start3, end3, start2, end2;
			String result2, result3;
			String temp[] = text.split("\n\n");

			// 每一行
			for (int i = 0; i < realLineNum; i++) {
				int start = layout.getLineStart(i);
				int end = layout.getLineEnd(i);
				String result = text.substring(start, end);
				// A line holding only "\n" is one of the blank lines added by setText. Reading
				// line i+1 or i-1 past either end throws, and the catch handles that too.
				if ("\n".equals(result)) {
					// 开始寻找上一段回复
					start3 = layout.getLineStart(i + 1);
					end3 = layout.getLineEnd(i + 1);
					result3 = text.substring(start3, end3);
					if (result3.contains("[") && result3.contains("]")) {
						start2 = layout.getLineStart(i - 1);
						end2 = layout.getLineEnd(i - 1);
						result2 = text.substring(start2, end2);
						for (String aTemp : temp) {
							// The divider is drawn once for each paragraph that contains the
							// previous line's text and both brackets.
							if (aTemp.contains(result2.trim()) && aTemp.contains("[") && aTemp.contains("]")) {
								int y = 0;

								// This places the divider a third of the average line height above
								// the blank line's baseline.
								y = getLineBounds(i, null) - heightLineStr / 3;
								drawDivideLine(canvas, 0, y, width, y);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The parent draws after the dividers, so the text paints over them.
		super.onDraw(canvas);
	}
	
	/**
	 * Draws a 1-pixel light grey line between the given points using the shared paint.
	 */
	private final  void drawDivideLine(Canvas canvas,int Startx,int Starty,int endx,int endy){
		
		paint.setColor(Color.rgb(205, 210, 222));
		paint.setStrokeWidth(1f);
		canvas.drawLine(Startx, Starty, endx, endy, paint);
		
		
	}
}
