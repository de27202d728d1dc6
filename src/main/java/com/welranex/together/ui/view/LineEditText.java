package com.welranex.together.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class LineEditText extends AutoCompleteTextView {
	
    private Paint mPaint;
    
    public LineEditText(Context context,AttributeSet attr) {
         super(context,attr);  
         mPaint = new Paint();  
         mPaint.setStyle(Paint.Style.STROKE);
         mPaint.setStrokeWidth(2);
         mPaint.setColor(Color.BLACK);
    }

    @Override    
    public void onDraw(Canvas canvas) {
         // The normal text is drawn first, so the bracket sits on top of it.
         super.onDraw(canvas);
         // Underline with short upward ticks at both ends
         canvas.drawLine(8,getHeight() - 8,getWidth()-1,getHeight() - 8, mPaint);
         // The ticks run from height-8 up to height-18; at a height of 48, each end rises from y
         // 40 to y 30.
         canvas.drawLine(8,getHeight() - 8,8,getHeight() - 18, mPaint);
         canvas.drawLine(getWidth()-1,getHeight() - 8,getWidth()-1,getHeight() - 18, mPaint);
    }
    
}
