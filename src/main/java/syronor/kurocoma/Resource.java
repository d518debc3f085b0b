/*
 * Loads images from the app's assets into Texture objects and renders strings into Sprites backed
 * by FontTexture, all through static members shared across the app. getInstance stores the Context
 * that asset loading needs, and setGLInstance stores the ViewController that Texture construction
 * and queued text drawing use, so both must be set before textures or text sprites are made. Image
 * textures are kept in an LRU cache keyed by file name with extension and weighed in pixel bytes,
 * and text textures in a separate LRU cache bounded by entry count. Text methods measure and wrap
 * strings here, then queue the drawing on the controller.
 */
package syronor.kurocoma;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * リソースを読み込むクラス<br>
 */
public class Resource{
    /**
     * Set by the constructor from the first getInstance call; texture and loadBitmap log and
     * return null while it is null, as they do after close.
     */
    private static Context context;
    private static Resource instance;
    private static GL10 gl;
    /**
     * Passed to every Texture built here and used to queue text drawing, so textSprite,
     * splitTextSprite and splitTexture need it set first.
     */
    private static ViewController controller;

    private static final Paint paint = new Paint();

    /**
     * Textures handed over for release; a copy-on-write list, so adds from any thread do not
     * disturb a reader iterating it.
     */
    private static CopyOnWriteArrayList<Texture> destroyTextureList = new CopyOnWriteArrayList <Texture>();;


    // メモリのキャッシュサイズ：画像の重みはwidth * height * 4バイト
    private static final int cacheSize =  ((50*1024*1024) >= (int) (Utility.availMemory(NovelGameActivity.getContext()) / 6)) ?
            (50*1024*1024) ://1024*1024は1mbを表す
            (int) (Utility.availMemory(NovelGameActivity.getContext()) / 6);

    //キャッシュを行うLruCache（これはメモリキャッシュで処理は早いがメモリを占有するもの）
    private static final LruCache<String, Texture> cache = new LruCache<String, Texture>(cacheSize){
        // Weighs each entry by its padded texture size, so the cache limit is in bytes: a 512 x
        // 256 texture counts 512*256*4 = 524,288 bytes toward the cap, which is the smaller of 50
        // MB and a sixth of what Utility.availMemory reports.
        @Override
        protected int sizeOf(String key, Texture value){
            return value.roundHeight*value.roundWidth*4;//1pixel(画素)あたり4バイト(RGBAの色情報用)
        }

        //キャッシュから外された画像に対する処理は行わない
        protected void entryRemoved(boolean evicted, String key, Texture oldValue,
                                    Texture newValue){
        }
    };
    //キャッシュを行うLruCache（これはメモリキャッシュで処理は早いがメモリを占有するもの）
    private static final LruCache<String, FontTexture> fontCache = new LruCache<String, FontTexture>(300
    ){
        //キャッシュから外された画像に対する処理は行わない
        protected void entryRemoved(boolean evicted, String key, FontTexture oldValue,
                                    FontTexture newValue) {
        }
    };

    /**
     * Private, so getInstance is the only way to make one; it writes the shared static context.
     */
    private Resource(Context context){
        this.context = context;
    }

    /**
     * 自分自身を取得します<br>
     * @param context 各種リソースを読み込む場合はコンテキストが必要でそれを読み込むものです<br>
     * Activity等のコンテキストを読み込んでください<br>
     */
    public static synchronized Resource getInstance(Context context){
        // Only the first call's context is kept; later calls return the existing instance and
        // ignore their argument. Making a new instance also starts a fresh destroy list.
        if(Resource.instance == null){
            try{
                Resource.instance = new Resource(context);
                destroyTextureList = new CopyOnWriteArrayList <Texture>();
            }catch(Exception e){
                NLog.printStackTrace(e);
            }
        }
        return Resource.instance;
    }

    /**
     * 所持してるリソースを破棄する<br>
     * その後再度取得された場合は新たにインスタンスの生成を行います<br>
     */
    public static void close(){
        // The caches and the destroy list are left as they are; call clearCache to empty the
        // caches.
        instance = null;
        // With context null, texture and loadBitmap log and return null until getInstance is
        // called again.
        context = null;
        gl = null;
        controller = null;
    }

    /**
     * GLSurfaceViewからGLインスタンスを読み込みます<br>
     * テクスチャのロードなどに必要です<br>
     */
    public static synchronized void setGLInstance(GL10 gl, ViewController controller){
        // Must run before any Texture or text sprite is made here, since those pass controller on
        // or queue work on it.
        Resource.gl = gl;
        Resource.controller = controller;
    }

    /**
     * GLインスタンスを読み込みます<br>
     * テクスチャのロードなどに使います<br>
     */
    public static synchronized GL10 getGLInstance(){
        return gl;
    }

    /**
     * リソースが所持するキャッシュを消去します<br>
     */
    public static synchronized void clearCache(){
        // Drops every entry without acting on the textures themselves, as both entryRemoved
        // overrides do nothing.
        cache.evictAll();
        fontCache.evictAll();
    }

    /**
     * このテクスチャを解放リストに追加する<br>
     */
    public static void destroyTexture(Texture texture){
        // Only appends to the shared list that getDestroyTexture returns; nothing in this method
        // releases the texture.
        destroyTextureList.add(texture);
    }

    public static synchronized void restoreTexture(){
    }

    /**
     * 画像を読み込んで、キャッシュを行う<br>
     * pathのみを指定した場合はpngになります
     */
    public static synchronized Texture texture(String path, String ext){
        if(context == null){
            NLog.e("Resource", "初期化されてない場合は画像を読み込めません");
            return null;
        }
        Texture t = null;
        //画像が既に作られている場合
        if(path != null && cache.get(path+"."+ext) != null)
            return cache.get(path+"."+ext);
        // On a cache miss the asset is opened once; a missing file throws, is logged, and null is
        // returned with nothing cached.
        AssetManager assets = context.getAssets();
        InputStream is = null;
        try {
            is = assets.open(path+"."+ext);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            // Only the header is decoded, so no pixels are read here; the Texture gets the
            // reported width and height, plus path and ext so its image can be found again.
            opt.inJustDecodeBounds = true;
            //サイズのみを取得する
            BitmapFactory.decodeStream(is, new Rect(), opt);
            t = new Texture(path, ext, opt.outWidth, opt.outHeight, controller);
            t.path = path; t.ext = ext;//再読み込みのためにコピーを取っておく
            // The key is the file name with its extension, so each ext gets its own entry.
            cache.put(path+"."+ext, t);
        }catch (Exception e) {
            NLog.printStackTrace(e);
        }finally {
            closeStream(is);
        }
        return t;
    }

    /**
     * 画像を読み込んで、キャッシュを行う<br>
     * pathのみを指定した場合はpngになります
     */
    public static Texture texture(String path){
        // Shorthand for a .png asset, so texture("bg") reads and caches "bg.png".
        return texture(path, "png");
    }

    /**
     * 画像を分割して、Textureインスタンスの配列として返す<br>
     * @param path 画像のパス
     * @param splitX 分割するX個数
     * @param splitY 分割するY個数
     */
    public synchronized static Texture[] splitTexture(String path, int splitX, int splitY){
        // An empty path returns an empty array; a null path throws here.
        if(path.equals(""))return new Texture[]{};
        //分割をして1枚1枚読み込むので画像を読み込みます
        Bitmap bitmap = Resource.loadBitmap(path, "png");
        // A missing or undecodable image gives an empty array, as an empty path does.
        if(bitmap == null)return new Texture[]{};
            //分割してBitmapとなる配列を作成します
            Bitmap[] bitmaps = splitBitmap(bitmap, splitX, splitY);
        // A 1 x 1 split hands back the source itself, which the texture below still needs.
        if(splitX > 1 || splitY > 1)bitmap.recycle();
        ArrayList<Texture> texArray = new ArrayList<Texture>();
        // Tiles come row by row, so with splitX 4 and splitY 2 the array holds the top row's four
        // tiles first, then the bottom row's.
        for(Bitmap bm : bitmaps){
            // Each tile gets its own Texture that is not put in the image cache; splitX and splitY
            // are copied onto it along with the path.
            Texture tex = new Texture(bm, controller);
            //パスや拡張子をメンバ変数にコピーしておきます
            tex.path = path; tex.ext = "png";
                tex.splitX = splitX; tex.splitY = splitY;
            texArray.add(tex);
        }
        return texArray.toArray(new Texture[0]);
    }



    /**
     * ビットマップの配列は指定された列数、行数になるようにリソースを分割します<br>
     * @param resId Drawableのリソース
     * @param splitX 分割するX個数<br>
     * @param splitY 分割するY個数<br>
     */
    public Bitmap[] splitBitmap(int resId, int splitX, int splitY){
        //int リソース→Bitmapに変換します
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId);
        //リソースを分割します
        return splitBitmap(b, splitX, splitY);
    }


    /**
     * 文字だけ表示するSprite<br>
     * 作成したテクスチャはキャッシュに保存されます<br>
     */
    public synchronized static Sprite textSprite(double x, double y, int depth, String str, int textSize, int color){
        // Caches the generated texture by default.
        return textSprite(x, y, depth, str, textSize, color, true);
    }

    /**
     * 文字だけ表示するSprite<br>
     * 負荷がかなり上がるのであまり重要ではないものに使う<br>
     */
    public synchronized static Sprite textSprite(double x, double y, int depth, String str, int textSize, int color,  boolean enableCache){
        if(str == null)str = "";
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);//文字は白で描画し、色はSprite側で設定する
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        // Width is the measured advance of the single line and height spans top to bottom of the
        // font metrics, so the queued texture and the sprite get the same size.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        String [] lines = new String[]{str};
        FontTexture texture = new FontTexture();
        texture.usedPaint = paint;
        // The drawing is queued as an event on the controller with the line, size and paint,
        // rather than done here.
        controller.queueEvent(texture.new TextureLoader(lines, (int)paint.measureText(lines[0]), (int)(metrics.bottom-metrics.top), paint, null));
        // fontCache does not override sizeOf, so its limit of 300 counts entries; the key is the
        // string alone, so the same text at another size replaces the earlier entry.
        if(enableCache)fontCache.put(str, texture);
        //SpriteにCanvas用のテクスチャをセットする
        Sprite sprite = new Sprite(x, y+metrics.ascent, texture, depth);
        sprite.width = (int)paint.measureText(lines[0]);
        sprite.height = (int)(metrics.bottom-metrics.top);
        // Only the RGB bytes are used and the alpha byte is dropped: 0xFF3366CC gives 0.2, 0.4 and
        // 0.8.
        sprite.setColor(((color >> 16)&(0x000000ff))/255f, ((color >> 8)&(0x000000ff))/255f, ((color >> 0)&(0x000000ff))/255f);
        return sprite;
    }

    /**
     * CENTER centres each line within the widest one, RIGHT aligns lines to its right edge,
     * JUSTIFY gives every line offset zero, LEFT passes no offsets at all, and AUTO centres only a
     * text of one line.
     */
    public static enum TextAlign{
        AUTO,
        CENTER,
        LEFT,
        RIGHT,
        JUSTIFY
    }

    /**
     * 文字列を画像化します<br>
     * 最大横幅、最大縦幅のみ設定してください<br>
     * 負荷がかなり上がるのであまり重要ではないものに使う<br>
     * @param x X座標
     * @param y Y座標
     * @param str 表示する文字列
     * @param textSize 文字の大きさ
     * @param color 文字の色
     * @param maxWidth 1件の文が横幅を超えた場合に切り替えるためのテキスト横幅(改行で使う)
     * @param maxHeight 配置位置の計算に使うテキスト縦幅
     * @param centerText 文字で中央揃えをするかどうか
     * @return XYおよび画像を持ったSpriteを返す
     */
    public synchronized static Sprite splitTextSprite(int x, int y,
                                                      int depth,  String str, int textSize, int color, int maxWidth, int maxHeight, boolean centerText){
        // true maps to CENTER and false to AUTO, which still centres a text that fits on one line.
        return splitTextSprite(x, y, depth, str, textSize, color, maxWidth, maxHeight, (centerText ? TextAlign.CENTER : TextAlign.AUTO));
    }

    /**
     * 文字列を画像化します<br>
     * 最大横幅、最大縦幅のみ設定してください<br>
     * 上の表示との違いはテキストの配置を指定できることです<br>
     */
    public synchronized static Sprite splitTextSprite(int x, int y,
                                                      int depth,  String str, int textSize, int color, int maxWidth, int maxHeight, TextAlign align){
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setAntiAlias(true);
        // String.split drops trailing empty pieces, so a text ending in @n gets no blank last
        // line, while an @n at the start or in the middle gives an empty line.
        List<String> paragraphs = Arrays.asList(str.split("@n"));//改行は@nで表す
        ArrayList<String>lines = new ArrayList <String>();
        for (String t : paragraphs) {
            int i = 0;
            //空の行も1行として追加する
            while (true) {
                // Measured from i, at least one character, so every wrapped line fits and the loop
                // always moves on.
                int k = Math.max(1, paint.breakText(t, i, t.length(), true, maxWidth, null));
                // Clamps k for an empty line, where Math.max forced it to 1.
                if(i + k > t.length()){
                    k = t.length() - i;
                }
                int end = i + k;
                // Strips one leading comma or full stop, so a line wrapped just before "。" does
                // not begin with it: "。えお" becomes "えお", and the mark is not shown at all.
                String temp = t.substring(i, end).replaceAll("^[、。,.]", "");
                lines.add(temp);
                // For an empty line k is clamped to 0 and end is 0, so it is added once and the loop
                // stops.
                if (end >= t.length()) {
                    break;
                }
                i = end;
            }
        }

        //ここでlines内にText行が入ってる
        Paint.FontMetrics metrics =  paint.getFontMetrics();
        // Each line takes the full top-to-bottom font height, so three lines at a height of 40
        // give textHeight 120.
        final float height = metrics.bottom-metrics.top;
        final float textHeight = height * lines.size();//送りの縦幅を取得
        float textWidth = 0.0f;
        //横幅の最大値を取得
        for(String line : lines) {
            // The width is that of the widest line after stripping; it sets the texture width and
            // the reference for alignment.
            float f = paint.measureText(line);
            if(textWidth < f){textWidth = f;}
        }
        ArrayList<Float> textStartX = null;
        // Offsets are relative to the widest line: with textWidth 200 and a line of 120, CENTER
        // gives 40 and RIGHT gives 80.
        if (align != TextAlign.LEFT) {
            textStartX = new ArrayList<Float>();//それぞれの開始位置を格納する
            for (String line : lines) {
                if (align == TextAlign.CENTER ||
                        (align == TextAlign.AUTO && lines.size() == 1)) {
                    textStartX.add(new Float((textWidth - paint.measureText(line)) / 2));
                } else if(align == TextAlign.RIGHT){
                    textStartX.add(new Float((textWidth - paint.measureText(line))));
                }else{
                   textStartX.add(new Float(0));
                }
            }
        }

        FontTexture texture = new FontTexture();
        // The paint carries the given colour itself, unlike textSprite, which draws white and sets
        // the colour on the Sprite.
        controller.queueEvent(texture.new TextureLoader(lines.toArray(new String[0]), (int)textWidth, (int)textHeight, paint, textStartX));//生成を行う
        //左揃え以外は表示範囲の中央に配置する
        if(align != TextAlign.LEFT){
            // Centres the text block inside the maxWidth by maxHeight box: with maxWidth 400 and
            // textWidth 200, x moves right by 100; LEFT keeps x and y as given.
            y = (int)(y + (maxHeight-textHeight)*(1.0/2.0));
            x = (int)(x + (maxWidth-textWidth)*(1.0/2.0));
        }
        //SpriteにCanvas用のテクスチャをセットする
        Sprite sprite = new Sprite(x, y, texture, depth);
        sprite.width = (int)textWidth;
        sprite.height = (int)textHeight;
        return sprite;
    }

    /**
     * 画像を読み込んで返します<br>
     */
    public static Bitmap loadBitmap(String path, String ext){
        // Unlike texture, this decodes the full pixels, does not cache, and returns null for a
        // missing or undecodable asset as well as before initialisation.
        if(context == null){
            NLog.e("Resource", "初期化されてない場合は画像を読み込めません");
            return null;
        }
        Bitmap bitmap = null;
        AssetManager assets = context.getAssets();
        InputStream is = null;
        try {
            is = assets.open(path+"."+ext);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(is, new Rect(), opt);
        }catch (Exception e) {
            NLog.printStackTrace(e);
        }finally {
            closeStream(is);
        }
        return bitmap;
    }


    /**
     * ビットマップの配列を指定された列数、行数になるようにリソースを分割します<br>
     * @param b 分割するBitmapインスタンス
     * @param splitX 分割するX個数<br>
     * @param splitY 分割するY個数<br>
     */
    public static Bitmap[] splitBitmap(Bitmap b, int splitX, int splitY){
        // splitX and splitY must be nonzero, as the division throws otherwise; integer division
        // drops remainder pixels, so a 100-pixel width split 3 ways gives 33-pixel tiles and
        // leaves out the last column.
        return splitBitmap(b, splitX, splitY, b.getWidth()/splitX,  b.getHeight()/splitY);
    }

    /**
     * ビットマップの配列を指定された列数、行数になるようにリソースを分割します<br>
     * @param b 分割するBitmapインスタンス
     * @param splitX 分割するX個数<br>
     * @param splitY 分割するY個数<br>
     * @param sw 分割する画像の横幅
     * @param sh 分割する画像の縦幅
     */
    public static Bitmap[] splitBitmap(final Bitmap b,
                                                       final int splitX, final int splitY, final int sw, final int sh){
        ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();
        try{
            // A 1 x 1 request, or less, returns the source bitmap itself rather than a copy, which
            // is why splitTexture recycles only when it really splits.
            if(splitX <= 1 && splitY <= 1){
                bmps.add(b);
            }else{
                for(int y = 0; y < splitY; y++){
                    for(int x = 0; x < splitX; x++){
                        Bitmap tile = Bitmap.createBitmap(b, x*sw, y*sh, sw, sh);
                        bmps.add(tile);
                    }
                }
            }
        }catch(Exception e){
            // A failure part way returns the tiles made so far, so the array can be shorter than
            // splitX * splitY.
            NLog.printStackTrace(e);
        }
        return bmps.toArray(new Bitmap[]{});
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public CopyOnWriteArrayList<Texture> getDestroyTexture(){return destroyTextureList;}

    /**
     * Accepts null so a finally block can call it even when open failed.
     */
    static void closeStream(InputStream is){
        try {
            if(is != null)is.close();
        }catch (IOException e) {
            NLog.printStackTrace(e);
        }
    }


    public static void addDestroyTexture(Texture tex){
        destroyTextureList .add(tex);
    }

    /**
     * このデバイスがローメモリのものかどうか<br>
     */
    public static boolean isLowMemoryDevice(){
        Runtime runtime = Runtime.getRuntime();
        NLog.v("Runtime", "maxMemory[KB] = " + (int) (runtime.maxMemory() / 1024));
        // A maximum heap of 16000 KB or less counts as low memory.
        return ((runtime.maxMemory() / 1024) <= 16000);
    }
}
