/*
 * Draws one of several stroked outline icons, chosen by the kind string. Lock, Home, Reminders and
 * Settings have their own shapes, and any other value draws a rectangle with a top divider and two
 * upright tabs. Shapes are defined on a 24-unit grid and share one Paint whose style is reset on
 * every draw.
 */
package com.quarivex.milo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class IconView extends View {
    final String kind; final int color; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    IconView(Context c, String k, int col){ super(c); kind=k; color=col; }
    void path(Canvas g, float... pts){ Path pt=new Path(); pt.moveTo(pts[0],pts[1]); for(int i=2;i<pts.length;i+=2)pt.lineTo(pts[i],pts[i+1]); g.drawPath(pt,p); }
    /**
     * Scales so 28 units fit the shorter side, which leaves a 2-unit margin around the 24-unit
     * grid. A 56 px square gives s=2, a 48 px icon offset by 4 px, and a 3.6 px stroke.
     */
    @Override protected void onDraw(Canvas g){ super.onDraw(g); float s=Math.min(getWidth(),getHeight())/28f; g.save(); g.translate((getWidth()-24*s)/2,(getHeight()-24*s)/2); g.scale(s,s); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
      if(kind.equals("Lock")){g.drawRoundRect(5,10,19,22,2,2,p); g.drawArc(8,2,16,14,180,180,false,p); g.drawLine(12,15,12,18,p);} else if(kind.equals("Home")) path(g,3,10,12,3,21,10,21,21,15,21,15,14,9,14,9,21,3,21,3,10);
      else if(kind.equals("Reminders")){ Path b=new Path(); b.moveTo(4,18); b.quadTo(7,16,7,10); b.cubicTo(7,3,17,3,17,10); b.quadTo(17,16,20,18); b.close(); g.drawPath(b,p); g.drawArc(9,17,15,23,15,150,false,p);} else if(kind.equals("Settings")){ g.drawCircle(12,12,7,p); g.drawCircle(12,12,2.7f,p); for(int i=0;i<8;i++){ g.save(); g.rotate(i*45,12,12); g.drawLine(12,2,12,5,p); g.restore(); } }
      else { g.drawRoundRect(3,5,21,21,2,2,p); g.drawLine(3,10,21,10,p); g.drawLine(7,2,7,7,p); g.drawLine(17,2,17,7,p); }
      g.restore(); }
}
