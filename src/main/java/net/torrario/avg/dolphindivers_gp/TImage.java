/*
 * One on-screen image layer: the slot chosen by index keeps its saved state (file name, fill
 * color, position, alpha, scale, pivot, visibility, priority) in avg.localdata.image[index], while
 * this object owns the bitmap, its drawable and the timing of move, fade and zoom animations.
 * Setters write only to the saved slot; setImageData later copies those values into the fields
 * render uses. render interpolates each running animation against the given clock and draws
 * relative to the canvas centre. Each animation is idle (0), running (1) or reserved (2);
 * animeStart turns a reserved duration into an end time.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

public class TImage {
	private Avg avg;
	private boolean visible;
	private int index;
	private Bitmap image;
	private BitmapDrawable drawable;
	private int x;
	private int y;
	/**
	 * Scale is a percentage, so 100 draws the bitmap at its own size.
	 */
	private float scale;
	private int opacity;
	private int xcenter;
	private int ycenter;

	/**
	 * When one of these is 1, the matching stime/ttime pair holds absolute uptime millis. When it
	 * is 2, the end field holds only a duration until animeStart adds the start time.
	 */
	private byte move;
	private byte zoom;
	private byte alpha;
	/**
	 * Set when setAlpha, setScale or setXY writes a new value. setImageData then cancels a running
	 * animation of that property, so the new value shows at once.
	 */
	private boolean seta;
	private boolean setz;
	private boolean setm;
	private int sx;
	private int sy;
	private int tx;
	private int ty;
	private int salpha;
	private int talpha;
	private float szoom;
	private float tzoom;
	private long ttime;
	private long ttime_a;
	private long ttime_z;
	private long stime;
	private long stime_a;
	private long stime_z;
	private int color;
	/**
	 * When true, the pivot defaults to the bottom edge and render lifts the image by half its
	 * height.
	 */
	private boolean ischrimage;
	
	public static final int BGIndex = 0;
	public static final int CGIndex = 1;
	
	/**
	 * The context must be the Avg activity, or the cast throws ClassCastException.
	 */
	public TImage(Context context, int index){
		avg = (Avg)context;
		this.index = index;
		initialize(index);
	}

	/**
	 * Resets both the render fields and the saved slot, so constructing a TImage wipes whatever
	 * the slot held for this index.
	 */
	private void initialize(int index){
		image = null;
		drawable = null;
		x = 0;
		y = 0;
		scale = 100;
		opacity = 255;
		avg.localdata.image[index].setFileName(null);
		avg.localdata.image[index].setVisible(false);
		avg.localdata.image[index].setXY(x,y);
		avg.localdata.image[index].setAlpha(opacity);
		avg.localdata.image[index].setScale(scale);
		alpha = 0;
		zoom = 0;
		move = 0;
		seta = false;
		setz = false;
		setm = false;
		visible = false;
	}
	
	public void setVisible(boolean flag){
		avg.localdata.image[index].setVisible(flag);
	}

	public boolean getVisible(){
		return avg.localdata.image[index].getVisible();
	}

	/**
	 * Rebuilds the bitmap from the saved slot. loadImage overwrites alpha, scale and pivot with
	 * defaults, so they are read first and written back afterwards. With no file, a color of 0
	 * means the slot was empty and nothing is created.
	 */
	public void reloadImage(){
		String fn;
		
		fn = avg.localdata.image[index].getFileName();
		scale = avg.localdata.image[index].getScale();
		opacity = avg.localdata.image[index].getAlpha();
		xcenter = avg.localdata.image[index].getXcenter();
		ycenter = avg.localdata.image[index].getYcenter();
		if(fn != null){
			loadImage(fn);
			avg.localdata.image[index].setAlpha(opacity);
			avg.localdata.image[index].setScale(scale);
			avg.localdata.image[index].setXcenter(xcenter);
			avg.localdata.image[index].setYcenter(ycenter);
		}else{
			int color = avg.localdata.image[index].getColor();
			if(color != 0){
				loadImageColor(color);
			}
		}
	}
	
	/**
	 * Returns true and shows the layer even when the file is missing. In that case the slot
	 * records an opaque black fill, so a later reloadImage produces a black canvas-size image in
	 * place of the white placeholder.
	 */
	public boolean loadImage(String fname){
		if(loadImageSub(fname)){
			avg.localdata.image[index].setFileName(fname);
			avg.localdata.image[index].setColor(0);//init
			avg.localdata.image[index].setAlpha(255);
			avg.localdata.image[index].setScale(100);
			// Default pivot: for a 200x300 bitmap it is (100,150), or (100,300) for a chr image.
			avg.localdata.image[index].setXcenter(image.getWidth()/2);
			avg.localdata.image[index].setYcenter((ischrimage)? image.getHeight(): image.getHeight()/2);
		}else{
			avg.localdata.image[index].setFileName(null);
			avg.localdata.image[index].setColor(0xff000000);
		}
		setVisible(true);
		return true;
	}
	
	/**
	 * Same as loadImage, but it takes alpha, zoom percentage and position from the caller. setXY
	 * also sets setm, cancelling any running move at the next setImageData.
	 */
	public boolean loadImageEx(String fname, int x, int y, int alpha, int zoom){
		if(loadImageSub(fname)){
			avg.localdata.image[index].setFileName(fname);
			avg.localdata.image[index].setColor(0);//init
			avg.localdata.image[index].setAlpha(alpha);
			avg.localdata.image[index].setScale(zoom);
			avg.localdata.image[index].setXcenter(image.getWidth()/2);
			avg.localdata.image[index].setYcenter((ischrimage)? image.getHeight(): image.getHeight()/2);
			setXY(x,y);
		}else{
			avg.localdata.image[index].setFileName(null);
			avg.localdata.image[index].setColor(0xff000000);
		}
		setVisible(true);
		return true;
	}

	/**
	 * A canvas-size ARGB_4444 bitmap is reused by erasing it. Otherwise a new one is made, and
	 * after OutOfMemoryError it retries as RGB_565, which has no alpha channel, so a translucent
	 * color is stored opaque. A second OutOfMemoryError propagates.
	 */
	public boolean loadImageColor(int color){
		avg.localdata.image[index].setFileName(null);
		avg.localdata.image[index].setColor(color);
		avg.localdata.image[index].setVisible(true);

		if(image != null && image.getWidth()==avg.tScreenStatus.canvasWidth 
				&& image.getHeight()==avg.tScreenStatus.canvasHeight
				&& image.getConfig()==Config.ARGB_4444){
			image.eraseColor(color);
			return true;
		}
		
		imageRecycle();
		try{
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight,  Config.ARGB_4444);
		}catch(OutOfMemoryError e ) {
			System.gc();
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight,  Config.RGB_565);
		}
		image.eraseColor(color);
		drawable = new BitmapDrawable(image);
		return true;
	}

	/**
	 * Frees the old bitmap first. If storage returns null, it leaves a white canvas-size
	 * placeholder and returns false.
	 */
	public boolean loadImageSub(String fname){
		imageRecycle();
		
		image = avg.tstorage.loadImage(fname);
		ischrimage = false;
		if(image == null){
			image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight,  Config.ARGB_4444);
			image.eraseColor(0xffffffff);
			drawable = new BitmapDrawable(image);
			return false;	
		}else{
			drawable = new BitmapDrawable(image);
			return true;
		}
	}

	public void destroyImage(){
		imageRecycle();
		initialize(index);
	}
	
	/**
	 * Call before render to sync it with the saved slot. A layer hidden while still holding a
	 * bitmap is fully destroyed here, saved state included. Direct setters called since the last
	 * sync stop their running animation. Finally visible enables drawing.
	 */
	public void setImageData(){
		if(getVisible() == false && image != null){
			destroyImage();
		}
		if(image == null){
			return;
		}
		x = getX();
		y = getY();
		scale = getScale();
		opacity = getAlpha();
		xcenter = getXcenter();
		ycenter = getYcenter();
		if(move == 1 && setm){
			move = 0;
		}
		if(zoom == 1 && setz){
			zoom = 0;
		}
		if(alpha == 1 && seta){
			alpha = 0;
		}
		seta = false;
		setz = false;
		setm = false;
		visible = true;
	}
	
	/**
	 * The position gives the top-left corner of the unscaled image relative to the canvas centre.
	 * Scaling then widens the rectangle around the pivot.
	 */
	public void render(Canvas canvas, long now){ 	
		if(visible && image != null){
			int x0=0, y0=0, x3;
			int y3;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			int opacity1=opacity;
			float scale1=scale;
			if(move == 1){
				if(now < ttime){
					// Linear interpolation: with sx=0, tx=100, stime=1000, ttime=1500 and
					// now=1250, x0 is 50. Once now reaches ttime the move ends and the stored
					// target is used.
					x0 = (int) Math.round(sx + (double) (tx - sx) * (now - stime) / (ttime - stime));
					y0 = (int) Math.round(sy + (double) (ty - sy) * (now - stime) / (ttime - stime));
				}else{
					move = 0;
				}
			}
			if(move == 0){
				x0 = x;
				y0 = y;
			}
			if(ischrimage){
				y0 -= image.getHeight()/2;
			}
			x3 = x0 + imageWidth;
			y3 = y0 + imageHeight;

			int x0a=x0, y0a=y0, x3a=x3, y3a=y3;
			
			//alpha
			if(alpha == 1){
				if(now < ttime_a){
					// For example, fading 0→255 over 1000 ms gives 127 at 500 ms, because the long
					// division truncates.
					opacity1 = (int) (salpha + ((talpha - salpha)* (now - stime_a)) / (ttime_a - stime_a));
					opacity1 = (int) (opacity1 + 0.5);
				}else{
					alpha = 0;
				}
			}
			if(alpha == 0){
				opacity1 = opacity;
			}
			//zoom
			if(zoom == 1){
				if(now < ttime_z){
					// Float interpolation, so the scale changes smoothly between the integer start
					// and target percentages.
					scale1 = szoom + (tzoom - szoom) * (now - stime_z) / (ttime_z - stime_z);
				}else{
					zoom = 0;
				}
			}
			if(zoom == 0){
				scale1 = scale;
			}
			
			if(scale1 != 100){
				// nWidth is the extra width and is split around the pivot in proportion. Width 200
				// at 150% gives nWidth 100; with xcenter 100, x0=0 and x3=200 become -50 and 250.
				// With xcenter 0, all growth goes to the right.
				float nWidth = (int)(scale1 * imageWidth / 100 - imageWidth);
				float nHeight = (int)(scale1 * imageHeight / 100 - imageHeight);
				float tx1 = xcenter / (float) imageWidth*nWidth;
				float tx2 = (imageWidth - xcenter) / (float) imageWidth*nWidth;
				float ty1 = ycenter / (float) imageHeight*nHeight;
				float ty2 = (imageHeight - ycenter) / (float) imageHeight*nHeight;
				x0a = (int) (x0 - tx1);
				x3a = (int) (x3 + tx2);
				y0a = (int) (y0 - ty1);
				y3a = (int) (y3 + ty2);
			}

			// The image is offset by half its unscaled size from the canvas centre. On an 800-wide
			// canvas, a 200-wide image at x=0 starts at vx0=300, so it is centred.
			int baseX = avg.tScreenStatus.canvasWidth/2;
			int baseY = avg.tScreenStatus.canvasHeight/2;
			int vx0 = x0a - imageWidth/2 + baseX;
			int vy0 = y0a - imageHeight/2 + baseY;
			int vx3 = x3a - imageWidth/2 + baseX;
			int vy3 = y3a - imageHeight/2 + baseY;
			
			// Fully transparent layers skip drawing.
			if(opacity1 != 0){
				drawable.setBounds(vx0, vy0, vx3, vy3);
				drawable.setAlpha(opacity1);
				drawable.draw(canvas);
			}

		}
	}
	/**
	 * Only setXY marks setm; setX, setY and the add methods change the saved position without
	 * stopping a running move.
	 */
	public void setXY(int x, int y){
		avg.localdata.image[index].setXY(x, y);
		setm = true;
	}
	public void setX(int x){
		avg.localdata.image[index].setX(x);
	}
	public void setY(int y){
		avg.localdata.image[index].setY(y);
	}
	public void addXY(int x, int y){
		avg.localdata.image[index].addXY(x, y);
	}
	public void addX(int x){
		avg.localdata.image[index].addX(x);
	}
	public void addY(int y){
		avg.localdata.image[index].addY(y);
	}
	public int getX(){
		return avg.localdata.image[index].getX();
	}
	public int getY(){
		return avg.localdata.image[index].getY();
	}
	public void setCenter(boolean mode){
		avg.localdata.image[index].setCenter(mode);
	}
	/**
	 * Requires a loaded bitmap; with none this throws NullPointerException.
	 */
	public int getWidth(){
		return image.getWidth();
	}
	public int getHeight(){
		return image.getHeight();
	}
	public void setScale(float scale){
		avg.localdata.image[index].setScale(scale);
		setz = true;
	}
	public float getScale(){
		return avg.localdata.image[index].getScale();
	}
	public void setAlpha(int alpha){
		avg.localdata.image[index].setAlpha(alpha);
		seta = true;
	}
	public int getAlpha(){
		return avg.localdata.image[index].getAlpha();
	}
	public void setXcenter(int xcenter){
		avg.localdata.image[index].setXcenter(xcenter);
	}
	public void setYcenter(int ycenter){
		avg.localdata.image[index].setYcenter(ycenter);
	}
	public int getXcenter(){
		return avg.localdata.image[index].getXcenter();
	}
	public int getYcenter(){
		return avg.localdata.image[index].getYcenter();
	}
	public void setPriority(int priority){
		avg.localdata.image[index].setPriority(priority);
	}
	public int getPriority(){
		return avg.localdata.image[index].getPriority();
	}
	
	/**
	 * The target goes to localdata immediately, so saved state holds the end position. When wait is
	 * true, the move is reserved and time is kept as a duration until animeStart().
	 */
	public void setMove(int tx, int ty, int time, boolean wait){
		// The saved position already holds the target of any earlier move, so a new move starts
		// from there.
		sx = getX();
		sy = getY();
		
		this.tx = tx;
		setX(tx);
		this.ty = ty;
		setY(ty);
		
		// When reserved, x and y are left alone. animeStart reloads them from the saved slot,
		// which already holds the target.
		if(wait){
			stime = -1;
			ttime = time;
			move = 2;
		}else{
			stime = SystemClock.uptimeMillis();
			ttime = stime + time;
			x = tx;
			y = ty;
			move = 1;
		}
	}
	
	/**
	 * Like setMove, but the caller gives the start point instead of the current saved position.
	 */
	public void setMoveEx(int sx, int sy, int tx, int ty, int time, boolean wait){
		this.sx = sx;
		this.sy = sy;
		this.tx = tx;
		setX(tx);
		this.ty = ty;
		setY(ty);
		if(wait){
			stime = -1;
			ttime = time;
			move = 2;
		}else{
			stime = SystemClock.uptimeMillis();
			ttime = stime + time;
			x = tx;
			y = ty;
			move = 1;
		}
	}
	
	/**
	 * Move and fade share the same duration and reservation mode.
	 */
	public void setMove(int tx, int ty, int time, int alpha, boolean wait){
		setMove(tx, ty, time, wait);
		setAlpha(alpha, time, wait);
	}
	
	/**
	 * The factor is converted to a truncated percentage, so 1.5 becomes 150. The current saved
	 * scale is truncated too.
	 */
	public void setZoom(float tzoom, int time, boolean wait){
		szoom = (int) avg.localdata.image[index].getScale();
		this.tzoom = (int)(tzoom * 100);
		avg.localdata.image[index].setScale(this.tzoom);
		
		if(wait){
			stime_z = -1;
			ttime_z = time;
			zoom = 2;
		}else{
			stime_z = SystemClock.uptimeMillis();
			ttime_z = stime_z + time;
			scale = this.tzoom;
			zoom = 1;
		}
	}

	public void setZoomEx(float szoom, float tzoom, int time, boolean wait){
		this.szoom = (int)(szoom * 100);
		this.tzoom = (int)(tzoom * 100);
		avg.localdata.image[index].setScale(this.tzoom);
		
		if(wait){
			stime_z = -1;
			ttime_z = time;
			zoom = 2;
		}else{
			stime_z = SystemClock.uptimeMillis();
			ttime_z = stime_z + time;
			scale = this.tzoom;
			zoom = 1;
		}
	}
	
	/**
	 * The pivot is saved at once. Render fields change here only for an immediate zoom; a reserved
	 * zoom picks up the pivot at the next setImageData.
	 */
	public void setZoom(float tzoom, int time, int cx, int cy, boolean wait){
		setZoom(tzoom, time, wait);
		setXcenter(cx);
		setYcenter(cy);
		if(!wait){
			xcenter = cx;
			ycenter = cy;
		}
	}

	/**
	 * The target is clamped to 0..255, and the start is the currently saved alpha.
	 */
	public void setAlpha(int talpha, int time, boolean wait){
		salpha = (int) avg.localdata.image[index].getAlpha();
		if(talpha < 0){
			this.talpha = 0;
		}else if(talpha > 255){
			this.talpha = 255;
		}else{
			this.talpha = talpha;
		}
		avg.localdata.image[index].setAlpha(this.talpha);
		
		if(wait){
			stime_a = -1;
			ttime_a = time;
			alpha = 2;
		}else{
			stime_a = SystemClock.uptimeMillis();
			ttime_a = stime_a + time;
			opacity = this.talpha;
			alpha = 1;
		}
	}
	
	/**
	 * The start value is taken as given. Only the target stored in the slot and in talpha is
	 * clamped.
	 */
	public void setAlphaEx(int salpha, int talpha, int time, boolean wait){
		this.salpha = salpha;
		this.talpha = talpha;
		if(talpha < 0){
			this.talpha = 0;
		}else if(talpha > 255){
			this.talpha = 255;
		}
		avg.localdata.image[index].setAlpha(this.talpha);
		
		if(wait){
			stime_a = -1;
			ttime_a = time;
			alpha = 2;
		}else{
			stime_a = SystemClock.uptimeMillis();
			ttime_a = stime_a + time;
			opacity = talpha;
			alpha = 1;
		}
	}
	
	public void stopMove(){
		move = 0;
	}
	
	public void stopZoom(){
		zoom = 0;
	}
	
	public void stopAlpha(){
		alpha = 0;
	}
	/**
	 * Reserved animations (state 2) do not count as running here or in isAnime.
	 */
	public boolean isMove(){
		return move == 1;
	}

	public boolean isZoom(){
		return zoom == 1;
	}

	public boolean isAlpha(){
		return alpha == 1;
	}

	public boolean isAnime(){
		return move==1 || zoom==1 || alpha==1;
	}
	
	/**
	 * Starts every reserved animation from the same clock. For example, a stored ttime of 500 with
	 * now=10000 gives an end of 10500. Base values are reloaded from the saved slot, which already
	 * holds the targets.
	 */
	public void animeStart(long now){
		if(move == 2){
			stime = now;
			ttime += now;
			x = getX();
			y = getY();
			move = 1;
		}
		if(alpha == 2){
			stime_a = now;
			ttime_a += now;
			alpha = 1;
			opacity = getAlpha();
		}
		if(zoom == 2){
			stime_z = now;
			ttime_z += now;
			scale = getScale();
			zoom = 1;
		}
	}
	
	public void stopAnime(){
		move = 0;
		alpha = 0;
		zoom = 0;
	}
	
	/* for Reserve */
	public void reserveMove(){
		move = 2;
	}
	public void reserveZoom(){
		zoom = 2;
	}
	public void reserveAlpha(){
		alpha = 2;
	}
	/**
	 * Drops reservations without playing them. Because the targets are already saved, the layer
	 * ends at its final state, and the slot is made visible.
	 */
	public void animeReserve(){
		if(move == 2){
			move = 0;
		}
		if(zoom == 2){
			zoom = 0;
		}
		if(alpha == 2){
			alpha = 0;
		}
		avg.localdata.image[index].setVisible(true);
	}

	/**
	 * The bitmap is kept until the next setImageData sees the hidden slot and destroys it.
	 */
	public void clearImage() {
		avg.localdata.image[index].setFileName(null);
		setVisible(false);
	}
	/**
	 * Recycles both references and nulls them, so render and the visibility checks treat the layer
	 * as empty.
	 */
	private void imageRecycle(){
	    if(image != null){
	    	image.recycle();
	    	image = null;
	    }
	    if(drawable != null){
	    	if(drawable.getBitmap() != null){
	    		drawable.getBitmap().recycle();
	    	}
	    	drawable = null;
	    }
	}
}
