/*
 * Paints its own text instead of using TextView drawing: onDraw never calls super. It splits the
 * string set by setSplitText into lines that fit the view width and reverses the characters of
 * each line. It draws them in a fixed RGB color and then sets the view height to fit the drawn
 * lines.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoSplitTextView extends TextView {

    private Paint paint;

    private String text="";

    public AutoSplitTextView(Context context) {
        super(context);
        initPaint();
    }

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AutoSplitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        // The text size is copied once at construction, so later text-size changes on the TextView
        // do not reach this paint.
        paint.setTextSize(getTextSize());
        paint.setColor(Color.rgb(232, 105, 81));
    }

    public void setSplitText(String str) {
        this.text = str;
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        float x = 0;
        float y = fontHeight;

        // The available width is reduced by one line height, which leaves a margin on the right.
        String[] content = splitLines(text, paint, getWidth()-fontHeight);


        for(String line: content){
            if(TextUtils.isEmpty(line)){
                continue;
            }
            try {
                // Each line is drawn with its characters in reverse order.
                String reverseStr = new StringBuffer(line).reverse().toString();
                canvas.drawText(reverseStr, x, y, paint);
                y += fontHeight+fm.leading;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After the loop, y sits one step below the last line. TextView.setHeight requests a new
        // layout whenever that value changes the height.
        setHeight((int) y);
    }

    private String[] splitLines(final String _text, Paint paint,final float width) {
        String[] content = null;

        final int length = _text.length();
        float validWidth = paint.measureText(_text);
        if(validWidth <= width){
            return new String[]{_text};
        }else {
            // Worked example: width 100, 5 characters of 30 px each (150 px in total) gives 2
            // slots. The first overflow happens at 4 characters (120 px), and that line keeps the
            // character that overflowed. The last character goes into slot 1.
            final int spaceNum = (int) Math.ceil(validWidth / width);
            content = new String[spaceNum];
            int start = 0, end = 1;
            int i = 0;
            while (start < length) {
                if (paint.measureText(_text, start, end) > width) {
                    content[i] = (String) _text.subSequence(start, end);
                    start = end;
                    i++;
                }
                if (end == length) {
                    content[i] = (String) _text.subSequence(start, end);
                    // Pads the final line with spaces up to the width; after reversal the spaces
                    // lead, so the last line is pushed to the right.
                    while(paint.measureText(content[i], 0, content[i].length()) < width){
                        content[i] += " ";
                    }
                    break;
                }
                end += 1;
            }
            return content;
        }
    }
}
