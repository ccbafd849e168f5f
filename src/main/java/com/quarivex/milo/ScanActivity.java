package com.quarivex.milo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the desktop pairing QR code and returns the {@code pairId.secret}
 * code as the activity result.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * busy is set while a frame is being decoded. done is set once a valid code is found, which
     * stops both decoding and reopening the camera.
     */
    SurfaceView view; TextView hint; Camera camera; boolean busy, done;

    /**
     * The preview takes all leftover height through weight 1. Request code 9 is matched in
     * onRequestPermissionsResult. The manual-entry button finishes without setting a result.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff17132b); hint=new TextView(this); hint.setText("Scan the QR code on your computer\nKeep the whole code inside the camera view."); hint.setTextColor(0xffffffff); hint.setTextSize(18); hint.setPadding(24,40,24,24); root.addView(hint); view=new SurfaceView(this); root.addView(view,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); Button back=new Button(this); back.setText("Enter code manually instead"); back.setOnClickListener(v->finish()); root.addView(back); setContentView(root); view.getHolder().addCallback(this); if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA},9); }
    /**
     * If permission is denied or the result is empty, the camera stays closed and the hint changes
     * to point at manual pairing.
     */
    @Override public void onRequestPermissionsResult(int code,String[]p,int[]r){super.onRequestPermissionsResult(code,p,r); if(code==9&&r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)open(); else hint.setText("Camera permission is needed to scan. Use manual pairing instead."); }
    /**
     * The early return lets open be called from several callbacks without opening the camera
     * twice. Any setup failure calls close, which releases a half-opened camera, and then shows a
     * fallback hint.
     */
    void open(){ if(camera!=null||done||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||!view.getHolder().getSurface().isValid())return; try{camera=Camera.open(); Camera.Parameters c=camera.getParameters(); List<String> focus=c.getSupportedFocusModes(); if(focus!=null&&focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))c.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); camera.setParameters(c); camera.setDisplayOrientation(90); camera.setPreviewDisplay(view.getHolder()); camera.setPreviewCallback(this); camera.startPreview(); }catch(Exception e){close();hint.setText("Camera unavailable. Go back and enter the pairing code manually.");}}
    /**
     * The preview callback is cleared before stopping and releasing the camera. Setting camera
     * back to null lets a later open run again.
     */
    void close(){ if(camera!=null){camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera=null;} }
    @Override public void onPause(){super.onPause();close();} @Override public void onResume(){super.onResume(); if(view!=null)open();} @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){} @Override public void surfaceCreated(SurfaceHolder h){open();} @Override public void surfaceDestroyed(SurfaceHolder h){close();}
    @Override public void onPreviewFrame(byte[] data, Camera cam){ if(busy||done)return; busy=true; Camera.Size s=cam.getParameters().getPreviewSize(); byte[]copy=data.clone(); new Thread(()->{try{ PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(copy,s.width,s.height,0,0,s.width,s.height,false); Map<DecodeHintType,Object>h=new EnumMap<>(DecodeHintType.class); h.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE)); String text=new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),h).getText().replaceFirst("^milo://pair/",""); if(text.matches("[a-f0-9]{32}\\.[a-f0-9]{32}")){done=true; runOnUiThread(()->{setResult(RESULT_OK,new Intent().putExtra("code",text));finish();});}}catch(Exception ignored){}finally{busy=false;}}).start(); }
}
