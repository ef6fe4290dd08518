/*
 * Draws a fixed-size analog VU meter from three stacked bitmaps, background, needle and
 * foreground, with a caption written along a circular path. setVolume clamps a percentage, turns
 * it into a needle angle and invalidates the view. onDraw then rotates and places the needle
 * bitmap by that angle between the two fixed layers.
 */
package com.dravalia.voicemachine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class AnalogVU extends View {
		
        //declare references to the resources
        private Bitmap meter_bg;
        private Bitmap meter_front; 
        private Bitmap meter_needle;
        
        private Paint lPaint    = new Paint();
        private Paint textPaint = new Paint();
        
  		/**
  		 * Circle that the caption text follows in onDraw.
  		 */
  		Path	circlePath		= new Path();
		private Matrix	matrix			= new Matrix();
		/**
		 * Needle angle in degrees; setVolume keeps it between -33 and 33.
		 */
		private float	needle_rotate	= 0;
		
		private String appText = "";

        public AnalogVU(Context context) {
            super(context);
            initAnalogVU();
        }

        public AnalogVU(Context context, AttributeSet attrs){
        	super(context, attrs);
            initAnalogVU();
        }

        public AnalogVU(Context context, AttributeSet attrs, int defStyle) {
        	super(context, attrs, defStyle);
        	initAnalogVU();
        }

        protected void initAnalogVU() {
            setFocusable(true);

            //load resources
            BitmapDrawable bgDrawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.meter_bg);
            meter_bg = bgDrawable.getBitmap();
            BitmapDrawable frontDrawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.meter_front);
            meter_front = frontDrawable.getBitmap();
            BitmapDrawable needleDrawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.meter_needle);
            meter_needle = needleDrawable.getBitmap();
            
            // Centre (112, 113.5) with radius 75; the caption is laid along this circle.
            circlePath.addCircle(112, 113.5f, 75, android.graphics.Path.Direction.CCW);
            
            lPaint.setAntiAlias(true);
            lPaint.setFilterBitmap(true);
            
            textPaint.setColor(0xFF666666);
            textPaint.setTextSize(12);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            // Starts the needle at the 0% position, -33 degrees.
            setVolume(0);
            
        }

        
        // fixed size of the meter view
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs and always takes 224x227, which is the size the drawing
            // coordinates assume.
            setMeasuredDimension(
            		224,
            		227
            	);
        }
        
        @Override
        protected void onDraw(Canvas canvas){
            canvas.drawBitmap(meter_bg, 0, 0, lPaint); 	//meter background
            // Rotates around the needle's pivot at (2, 133); after the translation that pivot sits
            // at (114, 203) on the meter.
            matrix.setRotate(needle_rotate,2,133);
            matrix.postTranslate(112,70);
            canvas.drawBitmap(meter_needle,matrix, lPaint);
            canvas.drawBitmap(meter_front, 0, 0, lPaint); 	//meter foreground
            // Text starts 120 px along the circle and is drawn 10 px off the path.
            canvas.drawTextOnPath(appText.toUpperCase(), circlePath, 120, 10, textPaint);
        }
        
        public void setVolume(int percentage){
        	//check within bounds
        	if (percentage < 0) {
        		percentage = 0;
        	}
        	
        	if (percentage > 100) {
        		percentage = 100;
        	}
        	
        	// Integer maths maps 0..100 onto -33..33 degrees: 0 gives -33, 50 gives 0 and 100
        	// gives 33, while 25 gives 1650/100 = 16, so -17.
        	needle_rotate = (percentage * 66/100) - 33;
        	invalidate();
        }
        
        public void setText(String text){
        	appText = text;
        	invalidate();
        }
        
}
