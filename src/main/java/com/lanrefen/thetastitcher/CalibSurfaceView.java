/*
 * Lets the user mark matching point pairs between the left and right halves of an image file. A
 * copy decoded at 1/8 size fills a 2:1 area of the surface. A touch on a ring around either half's
 * centre places two mirrored markers and starts a background task that decodes full-resolution
 * square crops at that angle. The crops are then shown enlarged with crosshair targets to drag.
 * setAdd converts both targets to full-image pixels and stores them as a pair, setDelete drops the
 * last pair, and getResult returns them flattened; marker, target and crop-centre fields are
 * shared by the touch handler, drawing code and background task.
 */
package com.lanrefen.thetastitcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class CalibSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Point holder used for both canvas and image coordinates; shita holds an angle in radians
     * from convXY2Rot, and valid is set once a position has been computed.
     */
    class XYcord {
        float x = 0f;
        float y = 0f;
        float shita = 0f;
        boolean valid = false;
    }

    class TouchArea {
        static final int TOUCH_INVALID = 0;
        static final int TOUCH_EDGE = 1;
        static final int TOUCH_LEFT = 2;
        static final int TOUCH_RIGHT = 3;
    }
    public static final int MIN_CORRESPONDENCE = 3; //必要な対応点の最小値
    /**
     * Counted in pairs (see getNumOfCorrespondence); once this many are stored, the zoom crops,
     * active markers and targets are no longer drawn.
     */
    public static final int MAX_CORRESPONDENCE = 6; //対応点の最大値

    /**
     * Whole image decoded at 1/8 of its size in each dimension and drawn as the backdrop.
     */
    private Bitmap bmp;
    private File m_bgfile;
    private Bitmap m_bmp_L; //拡大背景画像左
    private Bitmap m_bmp_R; //拡大背景画像右
    /**
     * Kept so that a new marker touch can cancel the previous load before its result is drawn.
     */
    private LoadFGTask lfgt; // AsyncTask 前回の処理をキャンセルして入れ替えるためのメンバ
    private int m_width, m_height;
    /**
     * Recomputed in DrawInit as one twentieth of the drawing height; it also pulls the marker in
     * from the ring edge.
     */
    private float delta = 35; //マーカの半径
    private int margin = 50; //未使用
    /**
     * crop is half the side of the square decoded at full resolution (150 gives 300x300 pixels);
     * crop_ui is half the side of the on-screen square that the crop is stretched into.
     */
    private int crop = 150, crop_ui;
    private Rect mCanvasRect, mCanvasRectLeft, mCanvasRectRight; //描画領域
    private Rect mImgRect; //画像矩形

    /**
     * Written by loadZoomBG on the background thread and read by getTargetPosition when a pair is
     * added.
     */
    private XYcord img_pos_L = new XYcord(); //拡大画像の中心(画像座標で)
    private XYcord img_pos_R = new XYcord(); //拡大画像の中心(画像座標で)
    private XYcord r1 = new XYcord(); //マーカの描画位置
    private XYcord r2 = new XYcord(); // 同上
    private XYcord t1 = new XYcord(); //操作ターゲットの描画位置(キャンバス座標で)
    private XYcord t2 = new XYcord(); //同上
    /**
     * Cleared when a new marker is placed and set only after the background load has drawn; target
     * dragging is ignored while it is false.
     */
    private boolean IS_FG_READY = false; //拡大画像の読み込み完了フラグ
    private XYcord xy_pre = new XYcord(); //前回のタッチ位置

    private XYcord xy_cur = new XYcord(); //今回のタッチ位置
    /**
     * Holds left and right points alternately, two entries per correspondence.
     */
    private ArrayList<XYcord> img_cors = new ArrayList<>(); //対応点の画像座標
    /**
     * Copies of r1 and r2 taken at each add, kept the same length as img_cors so a delete can
     * remove matching entries.
     */
    private ArrayList<XYcord> r_history = new ArrayList<>();

    private SurfaceHolder mholder;

    /**
     * Both constructors register the view as its own surface callback, so the first frame is drawn
     * when the surface exists.
     */
    public CalibSurfaceView(Context context){
        super(context);
        mholder = getHolder();
        mholder.addCallback(this);
    }
    public CalibSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mholder = getHolder();
        mholder.addCallback(this);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder){
        // The layout rects every touch handler relies on are only built here, so touches before
        // this point would find them null.
        DrawInit(holder);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holde, int format, int width, int height){
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder){

    }
    /**
     * Must run before a marker is touched, because loadZoomBG uses m_bgfile, m_width and m_height;
     * if it is called after the surface exists, the backdrop appears only on the next redraw.
     */
    public void setBGFile(File file){
        m_bgfile = file;

        bmp = BitmapPartial(m_bgfile, null, 8); //背景bmpの画像読み込み
        mImgRect = new Rect(0,0, bmp.getWidth(), bmp.getHeight()); //image rectの大きさ
        getImageSize(m_bgfile); //元画像の大きさ
    }
    public void setAdd(){
        AddImgCorresondence();
    }
    public void setDelete(){
        DeleteImgCorrespondence();
    }
    //get関数
    public int getNumOfCorrespondence(){
        // Two image points make one pair, so five stored points would count as two.
        return img_cors.size()/2;
    }
    public double[] getResult(){
        // Flattened as x,y per point, with left and right points alternating: [Lx, Ly, Rx, Ry,
        // ...].
        double[] result = new double[img_cors.size()*2];
        for (int i = 0; i < img_cors.size(); i++){
            result[2*i] = img_cors.get(i).x;
            result[2*i+1] = img_cors.get(i).y;
        }
        for (int i = 0; i < result.length; i++){
            Log.d("debug", String.valueOf(result[i]));
        }

        return result;
    }

    //FGの読み込み
    private void loadZoomBG(float shita) {
        // For example, with a 4000x2000 image: cx=1000, cy=1000, cx_r=3000, crop radius
        // cx-crop=850; shita=0 gives img_x=1850, img_y=1000, img_x_r=2150, and a left source rect
        // of 1700..2000 by 850..1150.
        int cx = m_width / 4, cy = m_height / 2; // L領域の中心(画像座標で)
        int cx_r = m_width / 4 * 3; // R領域の中心
        // 切り出す中心を計算
        int img_x = (int) (cx + (cx - crop) * Math.cos(shita)), img_y = (int) (cy + (cx - crop) * Math.sin(shita));
        // Only x is mirrored, matching convXY2Rot, which reflects the right marker horizontally
        // and keeps its y.
        int img_x_r = (int) (cx_r - (cx - crop) * Math.cos(shita));

        // 切り出す範囲を設定
        Log.d("decoded area",String.valueOf(cx - crop)+" "+String.valueOf(shita));
        Rect srcRect = new Rect(img_x - crop, img_y - crop, img_x + crop, img_y + crop);
        Rect srcRect_r = new Rect(img_x_r - crop, img_y - crop, img_x_r + crop, img_y + crop);

        ///bitmapdecoder partial
        m_bmp_L = BitmapPartial(m_bgfile, srcRect, 1);
        m_bmp_R = BitmapPartial(m_bgfile, srcRect_r, 1);

        // The crop centres are stored so that getTargetPosition can map target offsets back to
        // full-image pixels.
        img_pos_R.x = img_x_r;
        img_pos_R.y = img_y;
        img_pos_L.x = img_x;
        img_pos_L.y = img_y;
    }
    //元画像のサイズを取得
    private void getImageSize(File bgfile){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes only the header into outWidth and outHeight, giving the full-resolution size
        // without allocating pixels.
        opts.inJustDecodeBounds = true;
        FileInputStream is=null;
        try {
            is = new FileInputStream(bgfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(is,null,opts);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_height=opts.outHeight;
        m_width=opts.outWidth;
    }
    //部分画像を高速に取得
    private Bitmap BitmapPartial(File file, Rect region, int s){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = s;
        //分割情報を作成
        BitmapRegionDecoder decoder = null;
        FileInputStream is=null;
        try {
            is = new FileInputStream(file);
            decoder = BitmapRegionDecoder.newInstance(is, false);
        } catch (FileNotFoundException e) {
            Log.d("bmp","file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("bmp","IOE");
            e.printStackTrace();
        }
        // 画像を読み込む（領域指定がなければ全体）
        Bitmap result = null;
        if (region != null) {
            result = decoder.decodeRegion(region, options);
        }else{
            // The first stream has already been read by BitmapRegionDecoder.newInstance, so a
            // fresh stream is opened for the full decode.
            try {
                is.close();
                is = new FileInputStream(file);
                result = BitmapFactory.decodeStream(is,null,options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (decoder != null) decoder.recycle();
        Log.d("decode","Decoded image size = " + String.valueOf(result.getWidth()) + "x" + String.valueOf(result.getHeight()));
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    //以下描画メソッド
    // 領域をクリアする
    private void drawClear(Canvas canvas){
        // CLEAR mode wipes the surface to transparent, dropping the previous frame's markers and
        // crops.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    // 背景全体画像を描画
    private void drawBG(Canvas canvas, Paint paint){
        if (bmp!=null) {
            // Stretches the downsampled bitmap into the 2:1 drawing rect, so canvas and image
            // pixels differ in scale.
            canvas.drawBitmap(bmp, mImgRect, mCanvasRect, paint);
        }
    }
    // 背景拡大画像を描画
    private void drawFG(Canvas canvas, Paint paint){
        if  (m_bmp_L != null && m_bmp_R != null && getNumOfCorrespondence()<MAX_CORRESPONDENCE){
            // The source covers the whole 2*crop square, which is scaled into the 2*crop_ui
            // squares on screen.
            Rect fromRect = new Rect(0,0,crop*2,crop*2);
            canvas.drawBitmap(m_bmp_L, fromRect, mCanvasRectLeft, paint);
            canvas.drawBitmap(m_bmp_R, fromRect, mCanvasRectRight, paint);
        }
    }
    //アクティブのＭarkerを描画
    private void drawActiveMarker(Canvas canvas, Paint paint, XYcord r1, XYcord r2){
        if (getNumOfCorrespondence()<MAX_CORRESPONDENCE){
            paint.setColor(Color.argb(255, 255, 255, 0));
            paint.setStrokeWidth(8);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(new RectF(r1.x-delta,r1.y-delta,r1.x+delta,r1.y+delta),paint);
            canvas.drawRect(new RectF(r2.x-delta,r2.y-delta,r2.x+delta,r2.y+delta),paint);
        }
    }
    /**
     * Draws every saved marker dimmer and thinner than the active pair, then resets the colour to
     * black.
     */
    private void drawOldMarker(Canvas canvas, Paint paint,ArrayList<XYcord> rhistory){
        paint.setColor(Color.argb(255, 150, 150, 0));
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        Log.d("debug","num of old marker"+String.valueOf(rhistory.size()));
        for (int i = 0; i < rhistory.size(); i++) {
            XYcord r = rhistory.get(i);
            canvas.drawRect(new RectF(r.x-delta,r.y-delta,r.x+delta,r.y+delta),paint);
        }
        paint.setColor(Color.argb(255, 0, 0, 0));
    }
    //クロスのpathを生成する
    private Path generateCrossPath(XYcord c,int r, int gap){
        // Draws four arm segments from gap to r along each axis, leaving the centre open so the
        // pixel under the target stays visible.
        Path p = new Path();
        p.moveTo(c.x - r, c.y);
        p.lineTo(c.x - gap, c.y);
        p.moveTo(c.x + gap,c.y);
        p.lineTo(c.x + r,c.y);
        p.moveTo(c.x, c.y - r);
        p.lineTo(c.x, c.y - gap);
        p.moveTo(c.x, c.y + gap);
        p.lineTo(c.x, c.y + r);
        return p;
    }

    private void drawTarget(Canvas canvas, Paint paint, XYcord tL, XYcord tR){
        if  (getNumOfCorrespondence() < MAX_CORRESPONDENCE){
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(128, 128, 128, 0));
            paint.setStrokeWidth(8);
            // A wide translucent cross under a thin opaque one keeps the target visible on both
            // light and dark image areas.
            canvas.drawPath(generateCrossPath(tL,48,8),paint);
            canvas.drawPath(generateCrossPath(tR,48,8),paint);

            paint.setColor(Color.argb(255, 255, 255, 0));
            paint.setStrokeWidth(2);
            canvas.drawPath(generateCrossPath(tL,44,12),paint);
            canvas.drawPath(generateCrossPath(tR,44,12),paint);
        }
    }

    //描画領域の確保と更新
    private void DrawInit(SurfaceHolder holder){

        Canvas canvas = holder.lockCanvas();
        Paint paint = new Paint();

        // 描画原点と各種サイズ．スクリーンに最大限表示．
        int x = 0, y = 0, w = canvas.getWidth(), h = canvas.getHeight();
        // Fits the largest centred 2:1 rect: 1920x1080 is not wider than 2160, so
        // y=(1080-960)/2=60 and h=960; 2400x1080 gives x=120, w=2160, h=1080.
        if (w > h * 2) {
            x = (w - h * 2) / 2;
            w = h * 2;
        } else {
            y = (h - w / 2) / 2;
            h = w / 2;
        }
        // For h=960 this gives crop_ui=280 and delta=48; both zoom squares are centred on the
        // drawing rect's quarter points at mid-height.
        crop_ui = h * 7 / 24;
        delta = h/20;
        mCanvasRect = new Rect(x, y, x + w, y + h);
        mCanvasRectLeft = new Rect((x + w/4) - crop_ui, (y + h / 2) - crop_ui, (x + w/4) + crop_ui, (y + h / 2) + crop_ui);
        mCanvasRectRight = new Rect((x + w*3/4) - crop_ui, (y + h / 2) - crop_ui, (x + w*3/4) + crop_ui, (y + h / 2) + crop_ui);

        drawClear(canvas);
        drawBG(canvas,paint);

        // Must follow the rect setup, since convXY2Rot reads mCanvasRect and delta.
        resetMarker();//初期位置のマーカを配置
        drawActiveMarker(canvas,paint,r1,r2);

        holder.unlockCanvasAndPost(canvas);
    }
    private void DrawUpdate(SurfaceHolder holder,XYcord r1, XYcord r2){
        Canvas canvas = holder.lockCanvas();
        Paint paint = new Paint();

        drawClear(canvas);
        drawBG(canvas,paint);
        drawActiveMarker(canvas,paint,r1,r2);
        drawOldMarker(canvas, paint, r_history);
        holder.unlockCanvasAndPost(canvas);
    }

    private void DrawUpdateZoomTarget(SurfaceHolder holder,XYcord r1, XYcord r2, XYcord t1, XYcord t2){
        Log.d("canvas","onDrawing");
        Canvas canvas = holder.lockCanvas();
        Paint paint = new Paint();

        drawClear(canvas);
        drawBG(canvas,paint);
        drawActiveMarker(canvas,paint,r1,r2);
        drawOldMarker(canvas,paint,r_history);
        drawFG(canvas,paint);
        drawTarget(canvas,paint,t1,t2);
        holder.unlockCanvasAndPost(canvas);
    }
    //タッチ
    @Override
    public boolean onTouchEvent(MotionEvent event){
        //r1 r2 : ２つのマーカの中心
        //t1 t2 : ２つのターゲットの位置
        xy_cur.x = event.getX(); xy_cur.y=event.getY(); //タッチ位置を保存
        //タッチ位置がマーカの範囲内→マーカ移動＋拡大画面を読み込むAsync起動+先の非同期処理をcancel()
        if (convXY2Rot(xy_cur,r1,r2,true)){
            DrawUpdate(mholder,r1,r2);
            IS_FG_READY = false;
            // Targets return to the centre of each zoom square, which maps to the new crop centre.
            resetTarget(t1,mCanvasRectLeft);
            resetTarget(t2,mCanvasRectRight);
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the earlier
            // task neither draws nor sets IS_FG_READY.
            if (lfgt != null) {
                lfgt.cancel(true);
            }
            lfgt = new LoadFGTask();
            lfgt.execute(r1.shita);
            //FGの読み込みに時間がかかる
        }else{
            //拡大画像が表示済み＋マーカ範囲外でのドラッグならばターゲットの移動
            if (IS_FG_READY && event.getAction() == MotionEvent.ACTION_MOVE) {
                if (convXY2Target(xy_cur,xy_pre,t1,t2)){
                    DrawUpdateZoomTarget(mholder,r1,r2,t1,t2);
                }
            }
        }
        // Stored on every event, including ones that matched nothing, so drag offsets are
        // per-event deltas.
        xy_pre.x = xy_cur.x; xy_pre.y=xy_cur.y; //前回のタッチ位置として保存
        return true;
    }
    //ターゲットを拡大領域の真ん中に置く
    private void resetTarget(XYcord t, Rect rect){
        t.x = (rect.left + rect.right)/2;
        t.y = (rect.top + rect.bottom)/2;
        t.valid = true;
    }
    //ドラッグ量だけターゲットを移動
    private boolean convXY2Target(XYcord xy_cur, XYcord xy_pre, XYcord tL, XYcord tR){
        // The touch position, not the target, decides which square is used; that target moves by
        // the drag delta and is clamped to [left, right-1] by [top, bottom-1].
        if (   xy_cur.x >= mCanvasRectLeft.left && xy_cur.x < mCanvasRectLeft.right
                && xy_cur.y >= mCanvasRectLeft.top && xy_cur.y < mCanvasRectLeft.bottom)
        {
            //左FGの操作範囲(Rectangle)内
            tL.x = tL.x + (xy_cur.x - xy_pre.x);
            tL.y = tL.y + (xy_cur.y - xy_pre.y);
            //ターゲットの位置を移動範囲内に押し込める
            if (tL.x < mCanvasRectLeft.left) {tL.x = mCanvasRectLeft.left;}
            if (tL.x >= mCanvasRectLeft.right) {tL.x = mCanvasRectLeft.right - 1;}
            if (tL.y < mCanvasRectLeft.top) {tL.y = mCanvasRectLeft.top;}
            if (tL.y >= mCanvasRectLeft.bottom) {tL.y = mCanvasRectLeft.bottom - 1;}
            return true;
        } // 右FGの画面内
        else if (xy_cur.x >= mCanvasRectRight.left && xy_cur.x < mCanvasRectRight.right
                && xy_cur.y >= mCanvasRectRight.top && xy_cur.y < mCanvasRectRight.bottom)
        {
            tR.x = tR.x + (xy_cur.x - xy_pre.x);
            tR.y = tR.y + (xy_cur.y - xy_pre.y);
            if (tR.x < mCanvasRectRight.left)   {tR.x = mCanvasRectRight.left;}
            if (tR.x >= mCanvasRectRight.right) {tR.x = mCanvasRectRight.right - 1;}
            if (tR.y < mCanvasRectRight.top)    {tR.y = mCanvasRectRight.top;}
            if (tR.y >= mCanvasRectRight.bottom){tR.y = mCanvasRectRight.bottom - 1;}
            return true;
        }
        else
        {
            // 移動範囲外のタッチは無視
            return false;
        }
    }
    //マーカを初期位置に配置
    private void resetMarker(){
        // (1,1) lies up and to the left of the left centre, so the first marker sits on the ring
        // in that direction; passing false skips the distance check.
        XYcord cord = new XYcord();
        cord.x = 1;
        cord.y = 1;
        convXY2Rot(cord, r1, r2, false);//範囲外でも弾かない
    }
    //タッチ位置を左球面上のマーカ位置に変換する
    private boolean convXY2Rot(XYcord xy, XYcord r1,XYcord r2, boolean isTerminate){
        //右半分のタッチ位置を左半分に折り返す
        XYcord tmp_xy = new XYcord();
        // Right-half touches are reflected about the vertical centre line, so x=1500 in a 0..1920
        // rect becomes 420 and both halves map to one angle on the left circle.
        tmp_xy.x = xy.x;
        tmp_xy.y = xy.y;
        if (tmp_xy.x > (mCanvasRect.right + mCanvasRect.left)/2){
            tmp_xy.x = mCanvasRect.right + mCanvasRect.left - tmp_xy.x;
        }
        //中心位置 左球面の中心が原点Oとなる
        XYcord o_xy = new XYcord();
        // The origin is the left half's centre, a quarter width from the left edge at mid-height,
        // for example (480, 540) for rect 0,60,1920,1020.
        o_xy.x = (mCanvasRect.right - mCanvasRect.left)/4 + mCanvasRect.left;
        o_xy.y = (mCanvasRect.top + mCanvasRect.bottom)/2;
        XYcord rot_xy = new XYcord();
        rot_xy.x = tmp_xy.x - o_xy.x; //中心位置の補正
        rot_xy.y = tmp_xy.y - o_xy.y;

        //回転角度
        rot_xy.shita = (float)Math.atan2(rot_xy.y,rot_xy.x);
        double dist = Math.sqrt(rot_xy.x*rot_xy.x+rot_xy.y*rot_xy.y);
        float r = (mCanvasRect.bottom-mCanvasRect.top) /2;
        // Ratio of the touch distance to half the drawing height; with r=480, only touches 336 to
        // 528 px from the origin pass when isTerminate is true.
        float topdif = (float)(dist/r);
        if (isTerminate && (topdif < 0.7 || topdif > 1.1)){
            //中心からの距離が範囲外ならはじく
            return false;
        }
        // マーカの算出
        //中心を加えて最終的な絶対座標を算出
        r1.x = (float)(rot_xy.x / dist * (r - delta)) + o_xy.x;
        r1.y = (float)(rot_xy.y / dist * (r - delta)) + o_xy.y;
        r1.shita = rot_xy.shita;
        r1.valid = true;

        r2.y = r1.y; //y座標の生成
        // The right marker is the left one reflected about the vertical centre line, like the
        // right crop centre in loadZoomBG.
        r2.x = mCanvasRect.right + mCanvasRect.left - r1.x;//r1の位置を左右反転
        r2.valid = true;
        return true;
    }
    //対応点を追加
    private void AddImgCorresondence(){
        // Left is added before right, which fixes the alternating layout that getResult and
        // DeleteImgCorrespondence rely on.
        img_cors.add(getTargetPosition(t1,mCanvasRectLeft,img_pos_L));
        img_cors.add(getTargetPosition(t2,mCanvasRectRight,img_pos_R));
        r_history.add(copyXYcord(r1));
        r_history.add(copyXYcord(r2));
        DrawUpdate(mholder,r1,r2);
    }
    //最後の対応点を削除
    private void DeleteImgCorrespondence(){
        int s = img_cors.size();
        if (s >= 2) {
            // Removing s-1 before s-2 keeps the second index valid; r_history has the same size,
            // so the same indices apply.
            img_cors.remove(s-1);img_cors.remove(s-2);
            r_history.remove(s-1); r_history.remove(s-2);
            DrawUpdate(mholder,r1,r2);
        }
    }
    //deep copy マーカのコピー
    private XYcord copyXYcord(XYcord r){
        // A copy is needed because r1 and r2 are overwritten on every marker touch.
        XYcord rnew = new XYcord();
        rnew.x = r.x;
        rnew.y = r.y;
        rnew.valid = r.valid;
        rnew.shita = r.shita;
        return rnew;
    }
    private XYcord getTargetPosition(XYcord t,Rect rect,XYcord imgpos){
        XYcord xy = new XYcord();

        //拡大領域の中心からのターゲットの差分を画像スケールに変換
        xy.x = (t.x - (rect.right + rect.left)/2) / (rect.right - rect.left);
        xy.y = (t.y - (rect.top + rect.bottom)/2) / (rect.bottom - rect.top);
        xy.x = xy.x * crop * 2;
        xy.y = xy.y * crop * 2;

        //拡大画像の中心を加える
        xy.x = xy.x + imgpos.x;
        xy.y = xy.y + imgpos.y;
        return xy;
    }
    /**
     * Runs loadZoomBG off the UI thread with the marker angle; a result of -1 marks a cancelled
     * run.
     */
    private class LoadFGTask extends AsyncTask<Float, Integer, Integer> {
        @Override
        protected void onPreExecute() {}
        @Override
        protected Integer doInBackground(Float... info) {
            // 別スレッドで実行する処理
            if (isCancelled()){
                return -1;
            }
            loadZoomBG(info[0]);
            // Checked again after the decode because cancel may arrive while it runs; -1 stops the
            // draw in onPostExecute.
            if (isCancelled()){
                return -1;
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // UIスレッドで実行する処理
            if (result != -1){
                //拡大画像とマーカ・ターゲットを描画
                DrawUpdateZoomTarget(mholder,r1,r2,t1,t2);
                IS_FG_READY = true;
            }
        }
    }

}
