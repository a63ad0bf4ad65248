/*
 * Keeps the state of one sprite layer and turns it into a drawn bitmap. Script-facing setters
 * write target values into tStatus, and timed move, scale and opacity queues (TAction) plus a
 * shake (TShake) describe how to reach them. tick(absoluteTime) turns these into per-frame values
 * in tCurrent, and render(canvas) loads the bitmap on demand and draws it from tCurrent. renewFlag
 * is raised by any visible change, returned by tick and cleared by render, so the caller can skip
 * redraws when nothing changed. Character images also get their position and scale remapped
 * through per-level tables in avg.tKagEx. setParam and getParam convert the state, including
 * looping animations, to and from a comma-separated string.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * スプライト差分画像管理
 */
public class TImageDelta {

    /**
     * Used only by getDebugString for character images; it is indexed by level minus one, so its
     * four entries cover levels 1 to 4.
     */
    private static final String leveltable[] = {"奥", "前", "手前", "目前"};

    /**
     * The constructor casts the Context to Avg. That object supplies image storage, screen size
     * and scale, the current time for setParam, and the character tables that tick uses.
     */
    private Avg avg;

    /**
     * Key into the character level and character init tables in tick, together with tStatus.tag.
     */
    private String id;

    /**
     * tStatus holds target and saved values, and getParam serializes these. tCurrent holds the
     * values for the current frame; tick recomputes them and render reads them.
     */
    private TStatus tStatus = new TStatus();
    private TCurrent tCurrent = new TCurrent();

    /**
     * Move, scale and opacity each run as an independent queue of timed linear interpolations.
     */
    private TAction<TPoint> tMove = new TAction<>();
    private TAction<Float> tScale = new TAction<>();
    private TAction<Integer> tOpacity = new TAction<>();
    private TShake tShake = new TShake();

    /**
     * Null means not loaded. loadImage fills image and drawable on the first render, and
     * imageRecycle releases them whenever the filename changes or the sprite is hidden.
     */
    private Bitmap image;
    private BitmapDrawable drawable;
    /**
     * Set through setCharacter, or by setParam when the filename starts with "chr". It selects the
     * character level remapping in tick and the fallback placeholder in loadImage.
     */
    private boolean ischrimage;
    /**
     * Redraw-needed flag. Setters and tick set it; only render clears it.
     */
    private boolean renewFlag;

    public TImageDelta(Context context, String id) {
        this.avg = (Avg) context;
        this.id = id;
        initialize();
    }

    /**
     * Initialize object
     */
    private void initialize() {
        // Releases any bitmap before resetting state. TStatus.initialize leaves tag, filename and
        // level unchanged, and ischrimage is not touched, so a re-initialized sprite keeps those.
        imageRecycle();
        tStatus.initialize();
        tCurrent.initialize();
        tMove.clear();
        tScale.clear();
        tOpacity.clear();
        tShake.clear();
        renewFlag = false;
    }

    /**
     * このオブジェクトを表示/非表示にする
     *
     * @param isVisible true：表示させる
     */
    public void setVisible(boolean isVisible) {
        // The flag is raised only on a real change, so repeated calls with the same value do not
        // force a redraw.
        if (tStatus.visible != isVisible) {
            renewFlag = true;
        }
        // Both states are written so the change shows on the next render without waiting for tick.
        tCurrent.visible = tStatus.visible = isVisible;
    }

    /**
     * このオブジェクトを見えなくする
     */
    public void setHide() {
        // Only the target is cleared; tCurrent.visible stays true and render keeps drawing,
        // because it draws when either flag is set. The sprite disappears once tick sees opacity 0
        // and clears tCurrent.visible, which lets a fade-out finish before hiding.
        if (tStatus.visible) {
            renewFlag = true;
        }
        tStatus.visible = false;
    }

    /**
     * 時間を進める
     *
     * @param absoluteTime 絶対時間(ミリ秒)
     */
    public boolean tick(long absoluteTime) {
        // 移動の処理
        while (tMove.isAction()) {
            // The loop drops every command whose end time has passed, so a large time jump skips
            // several finished segments in one call. It stops at the first command still in
            // progress.
            TAction<TPoint>.Command command = tMove.get();
            if (absoluteTime >= command.endTime) {
                // 次のアクションへ
                tMove.next();
                // In loop mode next() re-appends the finished command one cycle later. If the new
                // head would still start more than 10000 ms before the clock, for example after a
                // long pause, refresh moves the whole queue so the head starts now instead of the
                // loop catching up cycle by cycle.
                if (tMove.loop) {
                    if (tMove.get().startTime + 10000 < absoluteTime) {
                        tMove.refresh(absoluteTime);
                    }
                }
                // 画面書き換え
                renewFlag = true;
            } else {
                // Linear interpolation in float, so there is no integer division. Example: start.x
                // 0, end.x 100, times 1000 to 1500, absoluteTime 1250 gives n/t = 0.5 and x = 50.
                float t = command.endTime - command.startTime;
                float n = absoluteTime - command.startTime;
                tCurrent.origin.x = Math.round(command.start.x + (command.end.x - command.start.x) * n / t);
                tCurrent.origin.y = Math.round(command.start.y + (command.end.y - command.start.y) * n / t);
                renewFlag = true;
                // The running command has been applied, so later commands must wait until it ends.
                break;
            }
        }
        // With no move queued, the position falls back to the target, which setMove or
        // setMoveOffset with applystate has already set to the final point.
        if (!tMove.isAction()) {
            tCurrent.origin.x = tStatus.origin.x;
            tCurrent.origin.y = tStatus.origin.y;
        }

        // 振動の処理
        TPoint shake = tShake.get(absoluteTime);
        // The shake offset is added after origin has been freshly reassigned above, so offsets
        // never pile up across ticks.
        if (shake != null) {
            tCurrent.origin.x += shake.x;
            tCurrent.origin.y += shake.y;
            renewFlag = true;
        }
        // Character sprites are remapped per depth level. The level must be at least 1 and within
        // the tables, and both tables must hold this id and tag. Example: origin (100,50), ratio
        // 0.5, xoffset 20, current x 40 gives x = 100 + 0.5 * (20 + 40) = 130. The int cast
        // truncates toward zero.
        if (ischrimage) {
            int level = tStatus.level - 1;
            float ratio = TKagEx.leveloffset[level];
            TPoint origin = avg.tKagEx.charLevel.charLevel.get(id).get(tStatus.tag)[level];
            TKagEx.CharInit.Params params = avg.tKagEx.charInit.charInit.get(id).get(tStatus.tag);
            // Here the Y of the level origin is subtracted, while the X of the level origin is
            // added.
            tCurrent.origin.x = (int) (origin.x + ratio * (params.xoffset + tCurrent.origin.x));
            tCurrent.origin.y = (int) (- origin.y + ratio * (params.yoffset + tCurrent.origin.y));
        }

        // 拡大・縮小の処理
        while (tScale.isAction()) {
            // Same consume-then-interpolate pattern as the move queue, applied to the scale
            // factor.
            TAction<Float>.Command command = tScale.get();
            if (absoluteTime >= command.endTime) {
                // 次のアクションへ
                tScale.next();
                if (tScale.loop) {
                    if (tScale.get().startTime + 10000 < absoluteTime) {
                        tScale.refresh(absoluteTime);
                    }
                }
                // 画面書き換え
                renewFlag = true;
            } else {
                float t = command.endTime - command.startTime;
                float n = absoluteTime - command.startTime;
                tCurrent.scale = command.start + (command.end - command.start) * n / t;
                renewFlag = true;
                break;
            }
        }
        if (!tScale.isAction()) {
            // With no scale queued, the scale falls back to the target scale.
            tCurrent.scale = tStatus.scale;
        }
        if (ischrimage) {
            // This cannot compound across ticks, because tCurrent.scale was reassigned just above,
            // either from interpolation or from tStatus.
            tCurrent.scale *= TKagEx.imgscale[tStatus.level - 1];
        }

        // 透明度の処理
        while (tOpacity.isAction()) {
            // Same pattern again, applied to the 0 to 255 alpha value.
            TAction<Integer>.Command command = tOpacity.get();
            if (absoluteTime >= command.endTime) {
                // 次のアクションへ
                tOpacity.next();
                if (tOpacity.loop) {
                    if (tOpacity.get().startTime + 10000 < absoluteTime) {
                        tOpacity.refresh(absoluteTime);
                    }
                }
                // 画面書き換え
                renewFlag = true;
            } else {
                float t = command.endTime - command.startTime;
                float n = absoluteTime - command.startTime;
                // Rounded because opacity is an int alpha.
                tCurrent.opacity = Math.round(command.start + (command.end - command.start) * n / t);
                renewFlag = true;
                break;
            }
        }
        if (!tOpacity.isAction()) {
            tCurrent.opacity = tStatus.opacity;
        }
        // The sprite is switched off only when it is both fully transparent and marked hidden. For
        // example, after setHide and a fade to 0, the next render releases the image and clears
        // all animations.
        if (tCurrent.opacity == 0 && !tStatus.visible) {
            tCurrent.visible = false;
        }

        // The flag is left set here; render clears it after drawing.
        return renewFlag;
    }

    /**
     * スプライト差分画像を描画
     *
     * @param canvas キャンバス
     */
    public void render(Canvas canvas) {
        // Draws while either the target or the current frame is visible. Otherwise the image and
        // every animation are released.
        if (tStatus.visible || tCurrent.visible) {
            // イメージを読み込む
            loadImage();
            if (image != null) {
                // キャンバスサイズ・イメージサイズ
                float cvScale = avg.tScreenStatus.canvasScale;
                float cvWidth = avg.tScreenStatus.canvasWidth;
                float cvHeight = avg.tScreenStatus.canvasHeight;
                float imWidth = image.getWidth();
                float imHeight = image.getHeight();

                // canvasScale適用後の表示位置
                float tLeft = tCurrent.origin.x * cvScale + (cvWidth - imWidth) / 2;
                float tTop = tCurrent.origin.y * cvScale + (cvHeight - imHeight) / 2;
                float tRight = tLeft + imWidth;
                float tBottom = tTop + imHeight;

                // 拡大指定
                if (tCurrent.scale != 1) {
                    // サイズの拡大量を計算
                    float wScale = imWidth * tCurrent.scale - imWidth;
                    float hScale = imHeight * tCurrent.scale - imHeight;
                    // The pivot is the image centre moved by tStatus.center, which is scaled by
                    // canvasScale and truncated to int.
                    float cx = imWidth / 2 + (int) (tStatus.center.x * cvScale);
                    float cy = imHeight / 2 + (int) (tStatus.center.y * cvScale);
                    if (ischrimage) {
                        // キャラクターは中心Y座標の指定を無視する
                        cy = imHeight / 2;
                    }
                    // 拡大指定を反映
                    tLeft -= wScale * (cx / imWidth);
                    tRight += wScale * ((imWidth - cx) / imWidth);
                    tTop -= hScale * (cy / imHeight);
                    tBottom += hScale * ((imHeight - cy) / imHeight);
                }
                // 表示範囲の指定
                if (tCurrent.opacity != 0) {
                    drawable.setBounds(Math.round(tLeft), Math.round(tTop), Math.round(tRight), Math.round(tBottom));
                    drawable.setAntiAlias(false);
                    drawable.setAlpha(tCurrent.opacity);
                    drawable.draw(canvas);
                }
            }
        } else {
            // 非表示ならイメージとアニメーションを破棄する
            imageRecycle();
            tMove.clear();
            tScale.clear();
            tOpacity.clear();
            tShake.clear();
        }
        // Cleared even when nothing was drawn, so tick reports only changes made after this
        // render.
        renewFlag = false;
    }


    /**
     * 差分画像ファイルをロードする
     */
    private void loadImage() {
        // 読み込み済み
        if (image != null) {
            // Cached bitmap is reused. setFilename and imageRecycle null it to force a reload.
            return;
        }
        // ファイル名が登録されていない
        if (tStatus.filename == null) {
            return;
        }
        // ロード
        imageRecycle();
        // If a character image fails to load, a 32x32 translucent white placeholder is drawn
        // instead. A failed non-character load leaves image null, nothing is drawn, and every
        // later render tries the load again.
        if (ischrimage) {
            image = avg.tstorage.loadImage(tStatus.filename);
            if (image == null) {
                image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_4444);
                image.eraseColor(0xC0FFFFFF);
            }
        } else {
            image = avg.tstorage.loadImage(tStatus.filename);
        }
        if (image == null) {
            return;
        }
        // The drawable wraps the same bitmap; render uses it for bounds, alpha and drawing.
        drawable = new BitmapDrawable(image);
        renewFlag = true;
    }

    /**
     * レイヤー内のイメージを破棄する
     */
    public void destroyImage() {
        // initialize also calls imageRecycle, so the bitmap is released and all state is reset.
        imageRecycle();
        initialize();
    }

    /**
     * イメージを開放する
     */
    public void imageRecycle() {
        // Both fields are nulled, so the next loadImage reloads from storage.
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

    /**
     * 差分テーブルに差分ファイルの情報を設定する
     *
     * @param fileName ファイル名
     */
    public void setFilename(String fileName) {
        // Raises the flag only for a new name, but always drops the cached bitmap, so even the
        // same name is reloaded on the next render. tStatus.setFilename also derives the tag.
        if (!fileName.equals(tStatus.filename)) {
            renewFlag = true;
        }
        tStatus.setFilename(fileName);
        imageRecycle();
    }

    /**
     * キャラクターイメージかどうかを設定する
     *
     * @param character キャラクターかどうか
     */
    public void setCharacter(boolean character) {
        // Does not raise renewFlag; the effect appears on the next tick and render.
        ischrimage = character;
    }

    /**
     * スプライトの表示位置を設定する
     *
     * @param fx X座標
     * @param fy Y位置
     */
    public void setXY(int fx, int fy) {
        if (tStatus.origin.x != fx || tStatus.origin.y != fy) {
            renewFlag = true;
        }
        // Pending moves are cleared so they cannot override the new position on the next tick.
        tCurrent.origin.x = tStatus.origin.x = fx;
        tCurrent.origin.y = tStatus.origin.y = fy;
        tMove.clear();
    }


    /**
     * スプライトの表示位置を取得する
     *
     * @return スプライトの表示位置
     */
    public TPoint getXY() {
        // Returns the live TPoint held by tStatus, so a caller that changes it changes the target
        // position.
        return tStatus.origin;
    }


    /**
     * スプライトの拡大率を設定する
     *
     * @param scale 拡大率
     */
    public void setScale(float scale) {
        if (tStatus.scale != scale) {
            renewFlag = true;
        }
        // Clears pending scale actions so tick does not replace this value.
        tCurrent.scale = tStatus.scale = scale;
        tScale.clear();
    }

    /**
     * スプライトの透過率を設定する
     *
     * @param alpha 透過率
     */
    public void setOpacity(int alpha) {
        if (tStatus.opacity != alpha) {
            renewFlag = true;
        }
        // Clears pending fades so tick does not replace this value.
        tCurrent.opacity = tStatus.opacity = alpha;
        tOpacity.clear();
    }

    /**
     * スプライトの中心位置を設定する
     *
     * @param x X座標
     * @param y Y座標
     */
    public void setCenter(int x, int y) {
        // Used only as the scaling pivot in render. Y is ignored for character images, and no
        // redraw is flagged.
        tStatus.center.x = x;
        tStatus.center.y = y;
    }

    /**
     * スプライトの移動を設定する
     *
     * @param x          移動先X座標
     * @param y          移動先Y座標
     * @param msec       移動時間(ミリ秒)
     * @param basetime   基準時間(ミリ秒)
     * @param applystate 最終座標を設定する
     */
    public void setMove(int x, int y, int msec, long basetime, boolean applystate) {
        // A new move starts from the end point of the last queued move, or from the target origin
        // if none is queued, so consecutive calls form a continuous path. add also schedules it
        // after the last command ends, so basetime counts only for an empty queue.
        TAction<TPoint>.Command command = tMove.getLast();
        if (command == null) {
            tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(x, y), msec, basetime);
        } else {
            tMove.add(command.end, new TPoint(x, y), msec, basetime);
        }
        // With applystate the target becomes the destination, so once the queue empties tick
        // leaves the sprite there. tCurrent is overwritten by interpolation while moving.
        if (applystate) {
            // アクション終了後の位置を設定
            tCurrent.origin.x = tStatus.origin.x = x;
            tCurrent.origin.y = tStatus.origin.y = y;
        }
    }

    /**
     * スプライトの移動を設定する
     *
     * @param x          移動先X座標のオフセット
     * @param y          移動先Y座標のオフセット
     * @param msec       移動時間(ミリ秒)
     * @param basetime   基準時間(ミリ秒)
     * @param applystate 最終座標を設定する
     */
    public void setMoveOffset(int x, int y, int msec, long basetime, boolean applystate) {
        // Offsets are relative to the last queued end point, or to the target origin. Example:
        // last end (50,10) and offset (5,0) queue a move to (55,10).
        TAction<TPoint>.Command command = tMove.getLast();
        if (command == null) {
            tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(tStatus.origin.x + x, tStatus.origin.y + y), msec, basetime);
        } else {
            tMove.add(command.end, new TPoint(command.end.x + x, command.end.y + y), msec, basetime);
        }
        // Only the target is shifted here; tick derives tCurrent from it once the queue is empty.
        if (applystate) {
            // アクション終了後の位置を設定
            tStatus.origin.x += x;
            tStatus.origin.y += y;
        }
    }

    /**
     * スプライトを拡大縮小する
     *
     * @param scale      拡大率
     * @param msec       移動時間(ミリ秒)
     * @param basetime   基準時間(ミリ秒)
     * @param applystate 設定値を反映させる
     */
    public void setScale(float scale, int msec, long basetime, boolean applystate) {
        // Chains from the last queued end scale, or from the target scale, as setMove does for
        // position.
        TAction<Float>.Command command = tScale.getLast();
        if (command == null) {
            tScale.add(tStatus.scale, scale, msec, basetime);
        } else {
            tScale.add(command.end, scale, msec, basetime);
        }
        if (applystate) {
            tStatus.scale = scale;
        }
    }

    /**
     * スプライトを透明化する
     *
     * @param opacity    透過率
     * @param msec       移動時間(ミリ秒)
     * @param basetime   基準時間(ミリ秒)
     * @param applystate 設定値を反映させる
     */
    public void setOpacity(int opacity, int msec, long basetime, boolean applystate) {
        // Chains from the last queued end alpha, or from the target alpha.
        TAction<Integer>.Command command = tOpacity.getLast();
        if (command == null) {
            tOpacity.add(tStatus.opacity, opacity, msec, basetime);
        } else {
            tOpacity.add(command.end, opacity, msec, basetime);
        }
        if (applystate) {
            tStatus.opacity = opacity;
        }
    }

    /**
     * スプライトを振動させる
     *
     * @param width    垂直振動幅
     * @param height   水平振動幅
     * @param hcycle   垂直振動周期
     * @param vcycle   水平振動周期
     * @param msec     振動時間(ミリ秒)
     * @param baseTime 基準時間(ミリ秒)
     */
    public void setShake(int width, int height, int hcycle, int vcycle, int msec, long baseTime) {
        // msec 0 gives a shake that runs until it is stopped, because TShake.get ends only when
        // startTime differs from endTime.
        tShake.set(width, height, hcycle, vcycle, msec, baseTime);
    }

    /**
     * スプライトの移動アニメーションを停止する
     */
    public void stopMove() {
        // A redraw is flagged only if something was actually running.
        if (tMove.isAction()) {
            renewFlag = true;
        }
        tMove.clear();
    }

    /**
     * スプライトの拡大縮小アニメーションを停止する
     */
    public void stopScale() {
        if (tScale.isAction()) {
            renewFlag = true;
        }
        tScale.clear();
    }

    /**
     * スプライトの透過アニメーションを停止する
     */
    public void stopOpacity() {
        if (tOpacity.isAction()) {
            renewFlag = true;
        }
        tOpacity.clear();
    }

    /**
     * スプライトの振動アニメーションを停止する
     */
    public void stopShake() {
        if (tShake.isAction()) {
            renewFlag = true;
        }
        tShake.clear();
    }

    /**
     * スプライトのアニメーションを停止する
     */
    public void stopAnimation() {
        // Stops all four channels. Targets in tStatus stay as they are, so the next tick jumps to
        // them.
        stopMove();
        stopScale();
        stopOpacity();
        stopShake();
    }

    /**
     * スプライトの移動アニメーションをループさせる
     *
     * @param isLoop ループ設定
     */
    public void setMoveLoop(boolean isLoop) {
        // Read by TAction.next. It also decides whether getParam saves the move queue.
        tMove.loop = isLoop;
    }

    /**
     * スプライトの拡大縮小アニメーションをループさせる
     *
     * @param isLoop ループ設定
     */
    public void setScaleLoop(boolean isLoop) {
        tScale.loop = isLoop;
    }

    /**
     * スプライトの透過アニメーションをループさせる
     *
     * @param isLoop ループ設定
     */
    public void setOpacityLoop(boolean isLoop) {
        tOpacity.loop = isLoop;
    }

    /**
     * スプライトの移動アニメーションが動作中かを調べる
     *
     * @return スプライトの移動アニメーションが動作中かを調べる
     */
    public boolean isMove() {
        return tMove.isAction();
    }

    /**
     * スプライトの拡大縮小アニメーションが動作中かを調べる
     *
     * @return スプライトの拡大縮小アニメーションが動作中かを調べる
     */
    public boolean isScale() {
        return tScale.isAction();
    }

    /**
     * スプライトの透過アニメーションが動作中かを調べる
     *
     * @return スプライトの透過アニメーションが動作中かを調べる
     */
    public boolean isOpacity() {
        return tOpacity.isAction();
    }

    /**
     * スプライトの振動アニメーションが動作中かを調べる
     *
     * @return スプライトの振動アニメーションが動作中かを調べる
     */
    public boolean isShake() {
        return tShake.isAction();
    }

    /**
     * いずれかのスプライトアニメーションが動作中かを調べる
     *
     * @return いずれかのスプライトアニメーションが動作中かを調べる
     */
    public boolean isAnimation() {
        // Shake is not counted here.
        return isMove() || isScale() || isOpacity();
    }

    /**
     * 差分画像の奥行きを設定する。
     *
     * @param level 奥行き
     */
    public void setLevel(int level) {
        // The level is stored through a byte cast, so values outside -128..127 wrap; for example
        // 300 becomes 44.
        if (tStatus.level != (byte) level) {
            renewFlag = true;
        }
        tStatus.level = (byte) level;
    }

    /**
     * 差分画像の奥行きを取得する。
     *
     * @return 奥行き
     */
    public int getLevel() {
        return tStatus.level;
    }

    /**
     * このスプライトがキャラクターかを取得する。
     *
     * @return true：キャラクターイメージ
     */
    public boolean isCharacter() {
        return ischrimage;
    }

    /**
     * スプライトをすべてクリアする
     */
    public void clearImage() {
        // Only marks the sprite hidden. The bitmap is released by the next render, once tick has
        // also cleared the current visibility.
        setVisible(false);
    }


    /**
     * スプライトのパラメータを設定する
     */
    public boolean setParam(String param) {
        // The flag is raised even if parsing fails. A filename starting with "chr" turns on
        // character mode, but other names never turn it off.
        renewFlag = true;
        boolean ret = tStatus.setParam(param);
        if (tStatus.filename.substring(0, 3).equals("chr")) {
            ischrimage = true;
        }
        return ret;
    }

    /**
     * スプライトのパラメータを取得する
     */
    public String getParam() {
        // The result can be passed back to setParam to restore the sprite.
        return tStatus.getParam();
    }

    /**
     * スプライトのデバッグ用情報文字列を取得する
     */
    public String getDebugString() {
        // Shows target values, not the interpolated current frame.
        return "'" + tStatus.filename + "'"
                + " (" + tStatus.origin.x + "," + tStatus.origin.y + ")"
                + " scale=" + tStatus.scale + " alpha=" + tStatus.opacity
                + " level=" + tStatus.level
                + (ischrimage? ("("+leveltable[tStatus.level - 1]+")") : "")
                + (tStatus.visible ? " visible" : "");
    }

    /**
     * Target and saved state. tag is derived from the filename and selects a row of the character
     * tables.
     */
    private class TStatus {
        int tag;
        String filename;
        TPoint origin = new TPoint();
        TPoint center = new TPoint();
        float scale;
        int opacity;
        int level;
        boolean visible;

        /**
         * filename, tag and level are not reset here.
         */
        void initialize() {
            origin.x = 0;
            origin.y = 0;
            center.x = 0;
            center.y = 0;
            scale = 1;
            opacity = 0xFF;
            visible = false;
        }

        /**
         * スプライトのパラメータを設定する
         *
         * @param params パラメータ
         * @return 成否
         */
        private boolean setParam(String params) {
            // Splits on commas outside single quotes and strips a pair of quotes that wraps a
            // whole field. Example: "'a.png',1,2,0,0,1.0,255,1,true,'move:0,0,10,0,500'" gives
            // plist[0] = a.png and plist[9] = move:0,0,10,0,500.
            boolean result = true;
            // Appending a trailing comma makes the last field end in the same way as the others.
            if (params.charAt(params.length() - 1) != ',') {
                params += ",";
            }
            int pos = 0;
            boolean string = false;
            int p = 0;
            List<String> plist = new ArrayList<>();
            do {
                // Toggles quoted mode, so commas inside quotes do not split fields.
                if (params.charAt(p) == '\'') {
                    string = !string;
                } else if (!string && params.charAt(p) == ',') {
                    int spos = pos;
                    int epos = p;
                    // Quotes are stripped only when they are both the first and the last character
                    // of the field.
                    if (params.charAt(spos) == '\'' && params.charAt(epos - 1) == '\'') {
                        spos++;
                        epos--;
                    }
                    plist.add(params.substring(spos, epos));
                    pos = p + 1;
                }
                p++;
            } while (p < params.length());
            // Nine fixed fields are required. With fewer, nothing is changed and false is
            // returned.
            if (plist.size() >= 9) {
                // Calls TStatus.setFilename, which sets filename and tag but does not drop a
                // cached bitmap.
                setFilename(plist.get(0));
                origin.x = Integer.parseInt(plist.get(1));
                origin.y = Integer.parseInt(plist.get(2));
                center.x = Integer.parseInt(plist.get(3));
                center.y = Integer.parseInt(plist.get(4));
                scale = Float.parseFloat(plist.get(5));
                opacity = Integer.parseInt(plist.get(6));
                level = Integer.parseInt(plist.get(7));
                visible = "true".equals(plist.get(8));
                // Every restored animation is anchored at avg.currentTime. add chains each later
                // segment after the previous one.
                long beginTime = avg.currentTime;
                for (int i = 9; i < plist.size(); i++) {
                    // Each colon-separated segment after the keyword holds values as written by
                    // getParam. For move this is "x1,y1,x2,y2,msec".
                    String[] commands = plist.get(i).split(":");
                    if ("move".equals(commands[0])) {
                        for (int j = 1; j < commands.length; j++) {
                            String[] moves = commands[j].split(",");
                            tMove.add(
                                    new TPoint(Integer.parseInt(moves[0]), Integer.parseInt(moves[1])),
                                    new TPoint(Integer.parseInt(moves[2]), Integer.parseInt(moves[3])),
                                    Integer.parseInt(moves[4]),
                                    beginTime);
                        }
                        // Restored queues are set to loop, matching getParam, which writes only
                        // looping queues.
                        tMove.loop = true;
                    } else if ("scale".equals(commands[0])) {
                        for (int j = 1; j < commands.length; j++) {
                            String[] scales = commands[j].split(",");
                            tScale.add(
                                    Float.parseFloat(scales[0]),
                                    Float.parseFloat(scales[1]),
                                    Integer.parseInt(scales[2]),
                                    beginTime);
                        }
                        tScale.loop = true;
                    } else if ("opacity".equals(commands[0])) {
                        for (int j = 1; j < commands.length; j++) {
                            String[] alphas = commands[j].split(",");
                            tOpacity.add(
                                    Integer.parseInt(alphas[0]),
                                    Integer.parseInt(alphas[1]),
                                    Integer.parseInt(alphas[2]),
                                    beginTime);
                        }
                        tOpacity.loop = true;
                    } else if ("shake".equals(commands[0])) {
                        // msec 0 restores an endless shake, the only kind getParam writes.
                        String[] shakes = commands[1].split(",");
                        tShake.set(
                                Integer.parseInt(shakes[0]),
                                Integer.parseInt(shakes[1]),
                                Integer.parseInt(shakes[2]),
                                Integer.parseInt(shakes[3]),
                                0,
                                beginTime
                        );
                    }
                }
            } else {
                result = false;
            }
            return result;
        }

        /**
         * ファイル名を設定し、ファイル名からタグ番号を取得する
         *
         * @param name ファイル名
         */
        private void setFilename(String name) {
            // Stores the name and derives the tag from it.
            filename = name;
            String[] splits = name.split("_");
            // Tag is the second "_"-separated part minus one, e.g. "chr_2_x" gives tag 1. It is
            // left unchanged for names under "img/torrario" or without "_", and a non-numeric part
            // throws.
            if (splits.length >= 2 && !"img/torrario".equals(splits[0])) {
                tag = Integer.parseInt(splits[1]) - 1;
            }
        }

        /**
         * スプライトのパラメータを保存する
         *
         * @return スプライトのパラメータ
         */
        private String getParam() {
            // Writes the nine fixed fields in the order setParam reads them. Each segment's
            // duration is saved as endTime minus startTime.
            String result = "'" + filename
                    + "'," + origin.x + "," + origin.y + ","
                    + center.x + ","
                    + center.y + "," + scale
                    + "," + opacity + "," + level + "," + visible
                    + ",";
            // Only active looping queues are written, so one-shot animations are lost on a save
            // and restore.
            if (tMove.isAction() && tMove.loop) {
                result += "'move";
                for (TAction<TPoint>.Command command : tMove.command) {
                    result += ":" + command.start.x + "," + command.start.y
                            + "," + command.end.x + "," + command.end.y
                            + "," + (command.endTime - command.startTime);
                }
                result += "',";
            }
            if (tScale.isAction() && tScale.loop) {
                result += "'scale";
                for (TAction<Float>.Command command : tScale.command) {
                    result += ":" + command.start + ","
                            + command.end + ","
                            + (command.endTime - command.startTime);
                }
                result += "',";
            }
            if (tOpacity.isAction() && tOpacity.loop) {
                result += "'opacity";
                for (TAction<Integer>.Command command : tOpacity.command) {
                    result += ":" + command.start + ","
                            + command.end + ","
                            + (command.endTime - command.startTime);
                }
                result += "',";
            }
            // Only endless shakes, those with equal start and end times, are written.
            if (tShake.isAction() && tShake.startTime == tShake.endTime) {
                result += "'shake:" + tShake.vertical + "," + tShake.horizontal + ","
                        + tShake.vinterval + "," + tShake.hinterval + "',";
            }
            return result;
        }
    }

    /**
     * Values for the current frame. origin uses float coordinates.
     */
    private class TCurrent {
        TFPoint origin = new TFPoint();
        float scale;
        int opacity;
        boolean visible;

        void initialize() {
            origin.x = 0;
            origin.y = 0;
            scale = 1;
            opacity = 0xFF;
            visible = false;
        }
    }

    /**
     * FIFO queue whose head is the running command. Commands are laid end to end in time.
     */
    private class TAction<T> {
        private List<Command> command = new ArrayList<>();
        private boolean loop;

        private class Command {
            T start;
            T end;
            long startTime;
            long endTime;

            Command(T s, T e, long st, long et) {
                start = s;
                end = e;
                startTime = st;
                endTime = et;
            }
        }

        /**
         * アクションを追加する
         *
         * @param start    開始状態
         * @param end      終了状態
         * @param msec     実行時間(ミリ秒)
         * @param basetime 基準時間(ミリ秒)
         */
        private void add(T start, T end, int msec, long basetime) {
            // The first command starts at basetime; later ones start where the last ends. Example:
            // a queue ending at 2000 plus msec 300 gives 2000..2300.
            long begin = basetime;
            if (command.size() != 0) {
                begin = command.get(command.size() - 1).endTime;
            }
            command.add(new Command(start, end, begin, begin + msec));
        }

        /**
         * Returns the running head, or null when the queue is empty.
         */
        private Command get() {
            if (command.size() == 0) {
                return null;
            }
            return command.get(0);
        }

        private Command getLast() {
            if (command.size() == 0) {
                return null;
            }
            return command.get(command.size() - 1);
        }

        /**
         * Removes the head. In loop mode it shifts the head by one cycle and re-appends it.
         * Example: A 0..500 and B 500..800; the cycle is 800 - 0 = 800, so A becomes 800..1300 and
         * the queue is B, A. With a single command the cycle is that command's own duration.
         */
        private void next() {
            if (command.size() != 0) {
                Command current = command.get(0);
                command.remove(0);
                if (loop) {
                    long endTime;
                    long startTime;
                    if (command.size() != 0) {
                        endTime = command.get(command.size() - 1).endTime;
                        startTime = current.startTime;
                    } else {
                        endTime = current.endTime;
                        startTime = current.startTime;
                    }
                    long msec = endTime - startTime;
                    current.startTime += msec;
                    current.endTime += msec;
                    command.add(current);
                }
            }
        }

        private void refresh(long baseTime) {
            // Every command moves by the same amount, so gaps are kept and the head starts at
            // baseTime.
            long difference = baseTime - command.get(0).startTime;
            for (Command current : command) {
                current.startTime += difference;
                current.endTime += difference;
            }
            Command current = command.get(0);
            LogUtil.log(current.startTime + "," + current.endTime);
        }

        private void clear() {
            // The loop flag is kept; only the queue is emptied.
            command.clear();
        }

        private boolean isAction() {
            return command.size() != 0;
        }

    }

    /**
     * Square-wave shake. msec 0 means it runs until cleared.
     */
    private class TShake {
        int vertical;
        int horizontal;
        int vinterval;
        int hinterval;
        long startTime;
        long endTime;
        boolean busy;

        /**
         * Index 0 gives -1 and index 1 gives +1, selected by the parity of the elapsed periods.
         */
        final int signs[] = new int[]{-1,1};

        private void set(int v, int h, int vi, int hi, int msec, long basetime) {
            vertical = v;
            horizontal = h;
            // A zero interval becomes 1 to avoid dividing by zero in get.
            vinterval = vi == 0 ? 1 : vi;
            hinterval = hi == 0 ? 1 : hi;
            startTime = basetime;
            endTime = basetime + msec;
            busy = true;
        }

        private TPoint get(long ct) {
            TPoint point = null;
            if (busy) {
                // A timed shake ends by returning (0,0) once, which still makes tick flag a
                // redraw. After that it returns null.
                if (startTime != endTime && ct >= endTime) {
                    point = new TPoint(0, 0);
                    busy = false;
                } else {
                    // Elapsed time divided by the interval, masked with 1, flips the sign every
                    // interval. Example: vinterval 50 and elapsed 120 give 2 & 1 = 0, so the sign
                    // is -1.
                    int s1 = (int) (ct - startTime) / vinterval & 1;
                    int s2 = (int) (ct - startTime) / hinterval & 1;
                    point = new TPoint();
                    // Both axes shake when both amplitudes are non-zero; otherwise only the
                    // non-zero one does. If both are zero the offset is 0.
                    if (vertical != 0 && horizontal != 0) {
                        point.x = signs[s2] * horizontal;
                        point.y = signs[s1] * vertical;
                    } else if (vertical != 0) {
                        point.y = signs[s1] * vertical;
                    } else {
                        point.x = signs[s2] * horizontal;
                    }
                }
            }
            return point;
        }

        private void clear() {
            busy = false;
        }
        private boolean isAction() {
            return busy;
        }
    }
}
