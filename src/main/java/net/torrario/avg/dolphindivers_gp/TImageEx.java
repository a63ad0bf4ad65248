/*
 * Holds one on-screen bitmap with a position, scale, opacity and level, and draws it each frame
 * with optional time-based move, scale and opacity tweens. Each setter that starts a tween records
 * the current value as its start, writes the target into the plain field at once, and arms the
 * tween. A synchronous tween becomes active with an absolute end time. Otherwise it waits with
 * only a duration until startAnimation turns that into absolute times. render interpolates each
 * active tween against the passed time, drops it back to none once its end is reached, and
 * otherwise draws from the plain fields. The bitmap is loaded lazily from the stored filename
 * during render and released when the image is neither visible nor fading out, while getParam and
 * setParam write and read the same comma-separated text of the fields.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

public class TImageEx {
	
	private Avg avg;
	private String id;
	
	
	/**
	 * Lifecycle of each tween: none means render draws the plain field, wait means armed with only
	 * a duration until startAnimation, and active means interpolated in render until its end time.
	 */
	private static final char ActionNone   = 0;
	private static final char ActionWait   = 1;
	private static final char ActionActive = 2;

	private Bitmap image;
	private BitmapDrawable drawable;
    private int tag;
	private boolean visible;	//是否显示
	/**
	 * Keeps render drawing after setHide so an opacity fade can play; render clears it once the
	 * drawn opacity reaches 0, and the next render then releases the bitmap.
	 */
	private boolean toHide;		//是否隐藏=true

	//动画参数
	private class MoveStatus{
		char action;			//是否有效
		int tx, ty;				//目标
		int sx, sy;				//开始
		/**
		 * While waiting, ttime holds the duration and stime is -1; once active, both are
		 * uptime-millisecond instants. The scale and opacity status classes use the same scheme.
		 */
		long stime, ttime;
		boolean stop;

		private void initialize() {
			action	= ActionNone;
			stop	= false;
		}
	};
	private class ScaleStatus{
		char action;			//是否有效
		float tscale;			//目标
		float sscale;			//开始
		long stime, ttime;
		boolean stop;
		/**
		 * Offset of the scale anchor from the image centre, in source-image pixels; it is also
		 * saved by getParam.
		 */
		TPoint center = new TPoint();
		
		private void initialize() {
			center.x = 0;
			center.y = 0;
			action	= ActionNone;
			stop	= false;
		}
	};
	private class OpacityStatus{
		char action;			//是否有效
		int topacity;			//目标
		int sopacity;			//开始
		long stime, ttime;
		boolean stop;
		
		private void initialize() {
			action	= ActionNone;
			stop	= false;
		}
	};
	private MoveStatus moveStatus = new MoveStatus();
	private ScaleStatus scaleStatus = new ScaleStatus();
	private OpacityStatus opacityStatus = new OpacityStatus();

	//基本参数	用于图像的坐标、透明度、缩放情况
	private String filename;
	/**
	 * Offset of the image centre from the canvas centre; once a move is armed these already hold
	 * its target.
	 */
	private int x, y, level;	//当前基本属性
	private float scale;		//缩放情况
	private int opacity;		//透明度
	private boolean ischrimage;

	public TImageEx(Context c, String id){
		// The Context must be the Avg activity, whose storage and screen status are used for
		// loading and centring; any other Context fails this cast.
		avg				= (Avg) c;
		this.id			= id;

		initialize();
	}
	private void initialize(){
		image			= null;
		drawable		= null;
		y				= x = 0;
		scale 			= 1;
		opacity			= 255;

		moveStatus.initialize();
		scaleStatus.initialize();
		opacityStatus.initialize();

		visible			= false;
		toHide			= false;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setHide() {
		this.visible = false;
		this.toHide = true;
	}

	private void loadImage() {
		if (image == null && filename != null) {
			loadImageSub(filename);
		}
	}

	public boolean loadImage(String filename) {
		loadImageSub(filename);
		setVisible(true);
		return true;
	}

	public boolean loadImageEx(String filename, int width, int height, int transition, int time) {
		loadImageSub(filename);
		setVisible(true);
		return true;
	}

	/**
	 * Replaces the current bitmap. When storage returns none, a white canvas-sized placeholder is
	 * used and false is returned, so render still has something to draw.
	 */
	public boolean loadImageSub(String filename) {
		imageRecycle();

		boolean ret = true;
		image = avg.tstorage.loadImage(filename);
		if (image == null) {
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			image.eraseColor(Color.WHITE); // 填充为白色
			ret = false;
		}
		drawable = new BitmapDrawable(image);
		return ret;
	}

	public void destroyImage() {
		imageRecycle();
		initialize();
	}

	//由于回收而释放图片资源
	public void imageRecycle(){
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (drawable != null) {
			if (drawable.getBitmap() != null) {
				drawable.getBitmap().recycle();
			}
			drawable = null;
		}
	}
	public void reloadImage(){
	}


	//绘制图像
    public void render(Canvas canvas, long time) {

		// Drawn while visible, or while hidden with a fade pending; otherwise the else branch
		// releases the bitmap on every frame.
		if (visible || toHide) {
			// Reloads from filename only after the bitmap was released, so a new setFilename takes
			// effect only once the old bitmap is gone.
			loadImage();
			if (image != null) {
				// 初始化位置信息
				int fx, fy, fex, fey; //图片的x,y,图像结束的x,y
				int iw = image.getWidth(), ih=image.getHeight(); //原图的宽、高
				float sc = scale;
				int op = opacity;

				//1. 移动操作
				//是否在移动
				if (moveStatus.action == ActionActive){

					//确定最新的坐标值
					if (time < moveStatus.ttime){
						// time must be on the SystemClock.uptimeMillis clock that synchronous
						// tweens use. With a zero duration and time at or after stime, this test
						// fails and the tween ends without dividing.
						long stime = moveStatus.stime;
						long ttime = moveStatus.ttime;
						int fromx  = moveStatus.sx;
						int fromy  = moveStatus.sy;
						int tox    = moveStatus.tx;
						int toy    = moveStatus.ty;
						// Linear interpolation in long arithmetic with integer division: going
						// from 0 to 100 over stime 1000 to ttime 1500, time 1250 gives 100*250/500
						// = 50.
						fx = Math.round(fromx+(tox-fromx)*(time-stime)/(ttime-stime));
						fy = Math.round(fromy+(toy-fromy)*(time-stime)/(ttime-stime));
					} else {
						moveStatus.action = ActionNone;
						
						fx = fy = 0;
					}
				} else {
					fx = fy = 0;
				}
				
				// Covers both no tween and a tween that just finished, so the last frame lands
				// exactly on x, y, which already hold the target.
				if(moveStatus.action == ActionNone){	//普通情况
					fx = x;
					fy = y;
				}
				// Unscaled right and bottom edges; the scale block widens these around the anchor.
				fex = fx+iw; fey = fy+ih;
				
			     if (scaleStatus.action == ActionActive) {
			      if (time < scaleStatus.ttime) {
			       long stime = scaleStatus.stime; //开始时间
			       long ttime = scaleStatus.ttime; //结束时间
			       float fromsc = scaleStatus.sscale; //初始比例
			       float tosc = scaleStatus.tscale; //终止比例
			       sc = fromsc + (tosc - fromsc) * (time - stime) / (ttime - stime);
			      } else {
			       scaleStatus.action = ActionNone;
			      }
			     }
			     if (scaleStatus.action == ActionNone) {
			      sc = scale;
			     }
			     // A scale is a plain factor: 1 (the initial value) draws the image at its own size.
			     if (sc != 1) {
			      float dw = iw * sc - iw, dh = ih * sc - ih;//变化的宽度、高度
			      float dcx = iw / 2 + scaleStatus.center.x, dcy = ih / 2 + scaleStatus.center.y; //当前比例中心在原图的位置。对于包含背景的原图，需要相当于原图的位置
			      if(ischrimage)dcy = ih;//立绘图片选择原点在原图的下端
			      // With iw 200, sc 1.5 and centre 0, dw is 100 and dcx 100, so fx moves left 50
			      // and fex right 50. For a character image of height 400, dcy is 400, so fy moves
			      // up 200 and fey stays, growing the image upward from its bottom edge.
			      fx = (int) (fx - dcx / iw * dw);//根据中心坐标算出新的左上角坐标
			      fex = (int) (fex + (iw - dcx) / iw * dw);
			      fy = (int) (fy - dcy / ih * dh);
			      fey = (int) (fey + (ih - dcy) / ih * dh);
			     }

				// 透明动画
				if (opacityStatus.action == ActionActive) {
					if (time < opacityStatus.ttime) {
						long stime	 = opacityStatus.stime;	  //开始时间
						long ttime	 = opacityStatus.ttime;	  //结束时间
						int fromop	 = opacityStatus.sopacity; //初始动画透明度
						int toop	 = opacityStatus.topacity; //终止动画透明度
						op = Math.round(fromop+(toop-fromop)*(time-stime)/(ttime-stime));
					} else {
						opacityStatus.action = ActionNone;
					}
				}
				if (opacityStatus.action == ActionNone) {
					op = opacity;
				}
				
				int w2 = avg.tScreenStatus.canvasWidth/2, h2=avg.tScreenStatus.canvasHeight/2;//修正为居中坐标
				// Converts centre-relative coordinates to canvas pixels: on a 1280-wide canvas, a
				// 200-wide image at x 0 gets fx 0-100+640 = 540 and fex 740.
				fx = fx - iw/2 + w2; fex = fex - iw/2 + w2;
				fy = fy - ih/2 + h2; fey = fey - ih/2 + h2;
				// A fully transparent frame is skipped and ends a pending hide, so after a fade to
				// 0 the next render with visible false releases the bitmap.
				if (op != 0){
					drawable.setBounds(fx, fy, fex, fey);
					drawable.setAlpha(op);
					drawable.draw(canvas);
				}else{
					//图形隐藏
					toHide = false;

				}
			}
		} else {
			imageRecycle();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////

	public void setFilename(String filename)  {
		this.filename = filename;
		// A comma as the third character marks a character image, which scales from its bottom
		// edge; the name needs at least three characters or charAt throws.
		if (filename.charAt(2) == ',')
			this.ischrimage = true;
		else
			this.ischrimage = false;
	}
	public void setImageData() {
		
	}
	
	public void setXY(int x, int y){
		this.x = x;
		this.y = y;

		moveStatus.action = ActionNone;
	}
	public int getX(){
		return x;
	}
	public int getY(){
		return y;
	}
	public int getWidth(){
		if (image != null) {
			return image.getWidth();
		} else {
			return 0;
		}
	}
	public int getHeight(){
		if (image != null) {
			return image.getHeight();
		} else {
			return 0;
		}
	}

	public void setScale(float scale){
		this.scale = scale;
		this.scaleStatus.action = ActionNone;
	}
	public float getScale(){
		return scale;
	}

	public void setOpacity(int opacity){
		this.opacity = opacity;
		this.opacityStatus.action = ActionNone;
	}
	public int getOpacity(){
		return opacity;
	}

	public void setCenter(int x, int y){
		this.scaleStatus.center.x = x;
		this.scaleStatus.center.y = y;
	}
	public TPoint getCenter(){
		return scaleStatus.center;
	}

	/**
	 * Stores the target in x, y at once, so getters, getParam and later relative moves see the end
	 * point. With sync the clock starts now; otherwise the move waits for startAnimation.
	 */
	public void setMove(int tx, int ty, int time, boolean sync){
		moveStatus.sx = getX();
		moveStatus.sy = getY();
		moveStatus.tx = tx;
		moveStatus.ty = ty;
		setXY(tx, ty);	//修改当前属性值
		
		if(sync){	//立即开始移动
			moveStatus.stime = SystemClock.uptimeMillis();
			moveStatus.ttime = moveStatus.stime + time;
			x = tx;
			y = ty;
			moveStatus.action = ActionActive;
		}else{		//移动开始信号到来
			moveStatus.stime = -1;
			moveStatus.ttime = time;
			moveStatus.action = ActionWait;
		}
	}
	/**
	 * Sets the start first so the tween runs from sx, sy rather than the current position;
	 * setScaleEx and setOpacityEx work the same way.
	 */
	public void setMove(int sx, int sy, int tx, int ty, int time, boolean sync){
		setXY(sx, sy);
		setMove(tx, ty, time, sync);
	}
	public void setMove(int tx, int ty, int time, int topacity, boolean sync){
		setMove(tx, ty, time, sync);
		setOpacity(topacity, time, sync);
	}
	/**
	 * Relative to x, y, which after an earlier setMove already hold its target, so chained calls
	 * add up from end points.
	 */
	public void setMoveAdd(int dx, int dy, int time, boolean sync){
		setMove(getX()+dx, getY()+dy, time, sync);
	}
	public void setScale(float tscale, int time, boolean sync){
		scaleStatus.sscale = getScale();
		scaleStatus.tscale = tscale;
		setScale(tscale);	//修改当前属性值
		if(sync){	//立即开始缩放
			scaleStatus.stime = SystemClock.uptimeMillis();
			scaleStatus.ttime = scaleStatus.stime + time;
			scale = tscale;
			scaleStatus.action = ActionActive;
		}else{		//缩放开始信号到来
			scaleStatus.stime = -1;
			scaleStatus.ttime = time;
			scaleStatus.action = ActionWait;
		}
	}
	public void setScaleEx(float sscale, float tscale, int time, boolean sync){
		setScale(sscale);
		setScale(tscale, time, sync);
	}
	public void setScale(float tscale, int time, int cx, int cy, boolean sync){
		setScale(tscale, time, sync);
		setCenter(cx, cy);
		// Repeats setCenter; for both sync values the center is set after the tween is armed.
		if (!sync) {
			scaleStatus.center.x = cx;
			scaleStatus.center.y = cy;
		}
	}

	public void setOpacity(int topacity, int time, boolean sync){
		// Only this tweened setter clamps, so a target of 300 becomes 255; setOpacity(int) stores
		// any value.
		if (topacity < 0)	 topacity = 0;
		if (topacity > 255) topacity = 255;

		opacityStatus.sopacity = getOpacity();
		opacityStatus.topacity = topacity;
		setOpacity(topacity);	//修改当前属性值
		
		if (sync) {
			opacityStatus.stime = SystemClock.uptimeMillis();
			opacityStatus.ttime = opacityStatus.stime + time;
			opacity = topacity;
			opacityStatus.action = ActionActive;
		} else {
			opacityStatus.stime = -1;
			opacityStatus.ttime = time;
			opacityStatus.action = ActionWait;
		}
	}
	public void setOpacityEx(int sopacity, int topacity, int time, boolean sync){
		setOpacity(sopacity);
		setOpacity(topacity, time, sync);
	}


	public boolean isMove() {
		return moveStatus.action == ActionActive;
	}
	public boolean isScale() {
		return scaleStatus.action == ActionActive;
	}
	public boolean isOpacity() {
		return opacityStatus.action == ActionActive;
	}
	/**
	 * Waiting tweens do not count, and an active tween only drops out inside render once time
	 * passes its end.
	 */
	public boolean isAnimation() {
		return isMove() || isScale() || isOpacity();
	}
	
	/**
	 * Adds stime to each waiting tween's stored duration to get its absolute end; tweens that are
	 * active or none are left untouched.
	 */
	public void startAnimation(long stime) {
		//立即开始移动
		if(moveStatus.action == ActionWait){
			moveStatus.stime = stime;
			moveStatus.ttime += moveStatus.stime;
			x = getX();
			y = getY();
			moveStatus.action = ActionActive;
		}
		//立即开始缩放
	     if(scaleStatus.action == ActionWait){
	      scaleStatus.stime = stime;
	      scaleStatus.ttime += scaleStatus.stime;
	      scale = getScale();
	      scaleStatus.action = ActionActive;
	     }
		//立即开始透明度
		if(opacityStatus.action == ActionWait){
			opacityStatus.stime = stime;
			opacityStatus.ttime += opacityStatus.stime;
			opacity = getOpacity();
			opacityStatus.action = ActionActive;
		}
	}
	public void stopMove() {
		moveStatus.action = ActionNone;
	}
	public void stopScale() {
		scaleStatus.action = ActionNone;
	}
	public void stopOpacity() {
		opacityStatus.action = ActionNone;
	}
	/**
	 * The plain fields already hold the targets, so stopping makes the next render jump straight
	 * to the end values.
	 */
	public void stopAnimation() {
		stopMove();
		stopScale();
		stopOpacity();
	}


	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}
	public boolean isCharacter() {
		return ischrimage;
	}
	public void clearImage() {
		setVisible(false);
	}

	////////////////////////////////////////////////////////////////////////////////////

	//从文本中读取图片的参数
	public boolean setParam(String param) {
		boolean ok = false;

		// Expects getParam's format, such as 'bg',0,0,0,0,1.0,255,0,true: searching from index 1
		// finds the closing quote, and fp+2 skips it and the following comma.
		int fp = param.indexOf('\'', 1);
		if (fp > 0) {
			String filename = param.substring(1, fp);
			String s = param.substring(fp + 2);

			String[] a = s.split(",");
			if (a.length >= 8) {
				// A non-numeric field throws NumberFormatException partway through. The
				// character-image flag and any loaded bitmap are left unchanged.
				this.filename = filename;

				x = Integer.parseInt(a[0]);
				y = Integer.parseInt(a[1]);
				scaleStatus.center.x = Integer.parseInt(a[2]);
				scaleStatus.center.y = Integer.parseInt(a[3]);
				scale = Float.parseFloat(a[4]);
				opacity = Integer.parseInt(a[5]);
				level = Integer.parseInt(a[6]);
				visible = "true".equals(a[7]);

				ok = true;
			}
		}
		return ok;
	}

	//将信息存储为文本，注意语法
	public String getParam() {
		// Fields are written in the order setParam reads them, so this output parses back through
		// setParam.
		StringBuilder sb	= new StringBuilder();
		sb.append("'").append(filename).append("'");
		sb.append(",").append(x);
		sb.append(",").append(y);
		sb.append(",").append(scaleStatus.center.x);
		sb.append(",").append(scaleStatus.center.y);
		sb.append(",").append(scale);
		sb.append(",").append(opacity);
		sb.append(",").append(level);
		sb.append(",").append(visible);
		return sb.toString();
	}
}
