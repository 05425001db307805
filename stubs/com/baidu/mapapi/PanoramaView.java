// Stand-in for the Baidu panorama SDK's view: no street imagery, just a solid background and the
// position as text (also its content description, "lat,lon").
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class PanoramaView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String position = "";

    public PanoramaView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPanorama(double longitude, double latitude) {
        position = latitude + "," + longitude;
        setContentDescription(position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF37474F);
        canvas.drawText(position, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
