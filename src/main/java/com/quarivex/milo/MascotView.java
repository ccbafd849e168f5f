/*
 * Shows a cropped region of a bundled reference image, either a large hero area or a small one,
 * fitted and centred in the view and drawn with a multiply blend. The bitmap is decoded into a
 * static field shared by all instances; while it is null, nothing is drawn.
 */
package com.quarivex.milo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;

public class MascotView extends View{
    private static Bitmap sheet;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final boolean hero;
    public MascotView(Context c,boolean hero){ super(c); this.hero=hero;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        setContentDescription("Milo mascot");
        if(sheet==null)try(InputStream in=c.getAssets().open("dashboard-reference.png")){sheet=BitmapFactory.decodeStream(in);}catch(Exception ignored){}
    }
    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas); if(sheet==null)return;
        // Crop coordinates are given for an 853 by 1844 image and scaled to the asset's real size.
        // At 1706 px wide, sx=2 turns the hero crop's x range of 550 to 800 into 1100 to 1600.
        float sx=sheet.getWidth()/853f,sy=sheet.getHeight()/1844f;
        Rect crop=hero?new Rect((int)(550*sx),(int)(210*sy),(int)(800*sx),(int)(402*sy)):new Rect((int)(39*sx),(int)(89*sy),(int)(105*sx),(int)(156*sy));
        float scale=Math.min((float)getWidth()/crop.width(),(float)getHeight()/crop.height());
        float w=crop.width()*scale,h=crop.height()*scale;
        canvas.drawBitmap(sheet,crop,new RectF((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2),paint);
    }
}
