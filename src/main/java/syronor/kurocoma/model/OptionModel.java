/*
 * Builds and runs the options screen: five six-step sliders (text speed, auto speed, BGM volume,
 * SE volume, opacity), a column of on/off switches, a data-reset button shown only when opened
 * from the title, a back button and an optional review button. Every control writes straight into
 * static SaveData fields or FlagManager flags, and loadOptionFlag then redraws slider cursors and
 * switch images from those stored values. onActivate builds everything in a fixed order, chaining
 * each focusable control through the field last so KeyAdapter can move focus between them.
 * Settings are persisted with SaveData.saveCommon when the back button fires.
 */
package syronor.kurocoma.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipFile;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.Dialog;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.SaveData;

public class OptionModel extends ModelBase {
    /**
     * Created in onActivate, so it is null before then; the arrow and center key handlers check
     * for that.
     */
    private KeyAdapter keyAdapter;
    /**
     * Slider kinds 0 to 4; each value is both the index into selectButtonList and the kind passed
     * to select and selectBarIndex.
     */
    private static final int textSpeed = 0;
    private static final int autoSpeed = 1;
    private static final int bgmVolume = 2;
    private static final int seVolume = 3;
    private static final int opacity = 4;
    /**
     * One list per slider kind, each holding that bar's six 60-pixel cells as filled by selectBar;
     * onScroll hit-tests every cell here.
     */
    private ArrayList<ArrayList<Button>> selectButtonList;
    /**
     * Only when true are the extra window image and the data-reset button added.
     */
    private boolean fromTitle;
    private boolean clearLock = false;
    private Button vibrate;
    private Button allSkip;
    private Button lowTexture;
    private Button buttonHide;
    private Button buttonArrange;
    private Button horror;
    private Button secret;
    private Button back;
    /**
     * Cursor frames over each slider; select moves their x onto the chosen cell.
     */
    private Sprite textSpeedSprite;
    private Sprite autoSpeedSprite;
    private Sprite bgmVolumeSprite;
    private Sprite seVolumeSprite;
    private Sprite opacitySprite;
    /**
     * first is the first slider bar added (text speed) and last the most recently added focusable
     * control; each new control is linked to last in the KeyAdapter before last advances to it.
     */
    private Button first;
    private Button last;
    private Button review;

    public OptionModel(Context context, ViewController controller, boolean fromTitle) {
        super(context, controller);
        // All controls are built later in onActivate, so review and keyAdapter may still be null
        // when key events arrive.
        this.fromTitle = fromTitle;
    }

    public void onInitialize() {
        // Version text near the lower right, made pressable by wrapping it in a Button below.
        Sprite ver = Resource.splitTextSprite(880, 620, 100, NovelGameActivity.getVersionString(), 18, 0xffffffff, 80, 10, false);

        Button btn = new Button(ver) {
            @Override
            public void onPressed() {
                // Reads the time stamp of the manifest entry inside the installed APK and shows it
                // as an update-date toast; any failure, such as a missing entry, is only printed.
                try {
                    File apk = new File(NovelGameActivity.getContext().getApplicationInfo().sourceDir);
                    ZipFile zip = new ZipFile(apk);
                    long time = zip.getEntry("META-INF/MANIFEST.MF").getTime();
                    Date date = new Date(time);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'kk'時'mm'分'ss'秒'");
                    NovelGameActivity.showToast("更新日期：" + sdf.format(date));
                    zip.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                super.onPressed();
            }
        };
        // y is moved up by one and a half heights while offsetY is set to the same amount, and
        // hitScaleValueY triples the vertical hit check.
        btn.offsetY = btn.height * 1.5;
        btn.y -= btn.height * 1.5;
        btn.hitScaleValueY = 3.0;
        add(btn);

        super.onInitialize();
    }

    /**
     * Order matters here: sliders come first so first gets set, the switches and cursor sprites
     * must exist before loadOptionFlag dereferences them, and the wrap-around link at the end
     * needs first and last final.
     */
    public void onActivate() {
        // バイブがなければオフにする
        if (!hasVibrator()) {
            // Forces the stored setting off on devices without hardware, so the greyed switch and
            // loadOptionFlag stay consistent.
            SaveData.vibration = false;
        }

        keyAdapter = new KeyAdapter();
        add(keyAdapter);
        selectButtonList = new ArrayList<>();

        // The five lists must exist before selectBar indexes them by kind.
        for (int i = 0; i < 5; i++) {
            selectButtonList.add(new ArrayList<Button>());
        }

        // configWindow
        Sprite s = new Sprite(30, 90, Resource.texture("opt_w_01"), 10);
        add(s);
        s = new Sprite(300, 20, Resource.texture("l03"), 20);
        add(s);
        s = new Sprite(490, 90, Resource.texture("opt_w_02"), 10);
        add(s);
        if (fromTitle) {
            s = new Sprite(490, 550, Resource.texture("opt_w_03"), 10);
            add(s);
        }

        //選択バー（スライドするバー）
        selectBar(70, 130, textSpeed);
        // Bars sit 100 pixels apart at x 70; select assumes that same x 70 when placing cursor
        // sprites.
        selectBar(70, 230, autoSpeed);
        selectBar(70, 330, bgmVolume);
        selectBar(70, 430, seVolume);
        selectBar(70, 530, opacity);

        //スイッチ系ボタン
        vibrate = new Button(739, 113, Resource.texture("b10_a_on"), 20) {
            public void onReleased() {
                toggle(ButtonKind.Vibrate, this);
                super.onReleased();
            }
        };
        add(vibrate);
        // バイブがなければ薄くする（設定はオフのまま固定）
        if (!hasVibrator()) {
            vibrate.setColor(0.5f, 0.5f, 0.5f, 1.0f);
        }
        // Each switch is linked after the previous focusable control, so focus walks from the last
        // slider down this column.
        keyAdapter.add(vibrate, last, null, null, null);
        last = vibrate;

        lowTexture= new Button(739, 183, Resource.texture("b10_c_on"), 20) {
            public void onReleased() {
                toggle(ButtonKind.LowTexture, this);
                // Drops cached textures after the setting flips, so later Resource.texture calls
                // are not served from the cache built under the old setting.
                Resource.clearCache();
                super.onReleased();
            }
        };
        add(lowTexture);
        keyAdapter.add(lowTexture, last, null, null, null);
        last = lowTexture;

        buttonHide= new Button(739, 253, Resource.texture("b10_a_on"), 20) {
            public void onReleased() {
                toggle(ButtonKind.ButtonHide, this);
                super.onReleased();
            }
        };
        add(buttonHide);
        keyAdapter.add(buttonHide, last, null, null, null);
        last = buttonHide;

        buttonArrange= new Button(739, 323, Resource.texture("b10_b_on"), 20) {
            public void onReleased() {
                toggle(ButtonKind.ButtonArrange, this);
                super.onReleased();
            }
        };
        add(buttonArrange);
        keyAdapter.add(buttonArrange, last, null, null, null);
        last = buttonArrange;

        horror = new Button(739, 393, Resource.texture("b10_a_on"), 20) {
            public void onReleased() {
                toggle(ButtonKind.Horror, this);
                super.onReleased();
            }
        };
        add(horror);
        keyAdapter.add(horror, last, null, null, null);
        last = horror;


        allSkip = new Button(739, 463, Resource.texture("b10_e_on"), 20) {
            public void onReleased() {
                toggle(ButtonKind.AllSkip, this);
                super.onReleased();
            }
        };
        add(allSkip);
        keyAdapter.add(allSkip, last, null, null, null);
        last = allSkip;

        if (fromTitle) {
            // データ削除ボタン
            Button btn = new Button(750, 560, Resource.texture("b12_off"), 20) {
                public void onReleased() {
                    OptionModel.this.clear();
                    super.onReleased();
                }
            };
            add(btn);
            // Added after the switches, so it becomes last and the up key from the first slider
            // wraps to it when present.
            btn.setPressedImage(Resource.texture("b12_on"));
            keyAdapter.add(btn, last, null, null, null);
            last = btn;
        }

        //カーソル枠
        textSpeedSprite = new Sprite(70, 130, Resource.texture("p01_off"), 30);
        // Cursors start at x 70 (index 0); loadOptionFlag moves them to the stored values.
        add(textSpeedSprite);

        autoSpeedSprite = new Sprite(70, 230, Resource.texture("p01_off"), 30);
        add(autoSpeedSprite);

        bgmVolumeSprite = new Sprite(70, 330, Resource.texture("p01_off"), 30);
        add(bgmVolumeSprite);

        seVolumeSprite = new Sprite(70, 430, Resource.texture("p01_off"), 30);
        add(seVolumeSprite);

        opacitySprite = new Sprite(70, 530, Resource.texture("p01_off"), 30);
        add(opacitySprite);

        // 戻る
        back = new Button(40, 10, Resource.texture("b01_off"), 30) {
            public void onReleased() {
                // Saves common data before leaving, so slider and switch changes made here are
                // written out on exit, including via the back key.
                SaveData.saveCommon();
                controller.returnScene();
                super.onReleased();
            }
        };
        add(back);
        back.setPressedImage(Resource.texture("b01_on"));
        back.breakable = true;

        // オプションボタンの状態を同期
        loadOptionFlag();

        //レビューボタン
        try {
            // The review button is created only when the package name matches one of the two store
            // package names; otherwise review stays null and the menu key does nothing extra.
            String pname = NovelGameActivity.getContext().getPackageName();
            if (NovelGameActivity.GPLAY_PACKAGE_NAME.equals(pname) ||
                NovelGameActivity.GPLAY_TRIAL_PACKAGE_NAME.equals(pname)) {
                review = new Button(770, 15, Resource.texture("b00_off"), 100) {
                    public void onReleased() {
                        NovelGameActivity.getActivity().reviewDialog();
                    }
                };
                add(review);
                review.setPressedImage(Resource.texture("b00_on"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        Sprite titleBackground = new Sprite(-88, 0, Resource.texture("title_back"), 0) {
            public void internalFrame() {
                // Alpha follows |sin(0.02 × frame)| × 0.7, pulsing between 0 and 0.7; e.g. frame 0
                // gives 0 and frame 78 about 0.7, repeating roughly every 157 frames.
                setAlpha((float)(Math.abs(Math.sin(0.02 * currentFrame)) * 0.7));
                super.internalFrame();
            }
        };
        titleBackground.scaleValueX = 1.109375;
        titleBackground.scaleValueY = 1.25;
        add(titleBackground);

        // Ties the up key on the first slider to the last control, so focus wraps from the top to
        // the bottom.
        keyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, last);
        keyAdapter.setReverseOrder();
        keyAdapter.setFirst(first);

        super.onActivate();
    }

    /**
     * Selects which stored setting toggle flips.
     */
    private enum ButtonKind {
        Vibrate,
        Horror,
        Movie,
        Secret,
        ButtonHide,
        ButtonArrange,
        LowTexture,
        AllSkip,
    }

    // データ削除
    void clear() {
        // Confirmation dialog; only onYes wipes data.
        Dialog dia = new Dialog(100, "要将存档与设定@n恢复为原始@n可以吗？") {
            @Override
            public void onYes() {
                SaveData.clear();
                // On the Ausp market all extras are reactivated right after the wipe.
                if (NovelGameActivity.getMarket() == NovelGameActivity.Market.Ausp) {
                    SaveData.activateAllExtra();
                }
                NovelGameActivity.showToast("已恢复原始设定");
                controller.changeScene(new TitleModel(context, controller));
                // Re-applies volume the same way select does after a BGM change, now from the
                // cleared data.
                SoundResource.setVolume(-1.0f);
                super.onYes();
            }
            @Override
            public void remove() {
                // Resets clearLock whenever the dialog is removed, whichever answer was chosen.
                clearLock = false;
                super.remove();
            }
        };
        add(dia);
    }

    //選択バー作成
    void selectBar(int x, int y, final int kind) {
        // Six 60-pixel cells side by side; cell i covers x + 60i to x + 60i + 60 and selects index
        // i.
        for (int i = 0; i < 6; i++) {
            Button btn = new Button(x + 60 * i, y, null, 50) {
                int index;
                public void onReleased() {
                    select(index, kind);
                    super.onReleased();
                }
                // The anonymous subclass stores its index through this chained setter, since it
                // has no constructor taking one.
                Button setIndex(int i) {
                    index = i;
                    return this;
                }
            }.setIndex(i);
            btn.width = 60;
            btn.height = 60;
            add(btn);
            // Registered per kind so onScroll can find and fire these cells.
            selectButtonList.get(kind).add(btn);
        }
        // A 360-pixel bar covering all six cells, used only as the focus target for key
        // navigation.
        Button btn = new Button(x, y, null, 49);
        btn.breakable = false;
        btn.width = 360;
        btn.height = 60;
        add(btn);
        // t1 steps this slider one cell down and t2 one cell up via selectBarIndex; select clamps
        // at the ends.
        ViewController.SimpleTask t1 = controller.new SimpleTask(0) {
            public void run(Object unused) {
                selectBarIndex(kind, -1);
            }
        };
        ViewController.SimpleTask t2 = controller.new SimpleTask(0) {
            public void run(Object unused) {
                selectBarIndex(kind, 1);
            }
        };
        keyAdapter.add(btn, last, null, t1, t2);
        last = btn;
        // Only the first call, the text-speed bar, sets first.
        if (first == null) {
            first = btn;
        }
    }

    //ボタン処理
    void toggle(ButtonKind bk, Button btn) {
        // Flips one stored setting, then loadOptionFlag refreshes every switch image and cursor.
        switch (bk) {
            case Vibrate:
                // バイブがなければ常にオフにする
                if (!hasVibrator()) {
                    SaveData.vibration = false;
                    break;
                }

                SaveData.vibration = !SaveData.vibration;
                // A 300 ms vibration gives feedback only when the setting has just turned on.
                if (SaveData.vibration) {
                    Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(300);
                }
                break;
            case Horror:
                // Global flag 41 holds the horror setting; loadOptionFlag shows the switch as on
                // while this flag is false.
                FlagManager.set(FlagManager.FlagType.GLOBAL, 41, !FlagManager.get(FlagManager.FlagType.GLOBAL, 41));
                break;
            case Movie:
                SaveData.opening = !SaveData.opening;
                break;
            case Secret:
                FlagManager.set(FlagManager.FlagType.LOCAL, 1025, !FlagManager.get(FlagManager.FlagType.LOCAL, 1025));
                break;
            case ButtonHide:
                SaveData.buttonHide = !SaveData.buttonHide;
                break;
            case ButtonArrange:
                SaveData.buttonArrange = !SaveData.buttonArrange;
                break;
            case LowTexture:
                SaveData.lowTexture = !SaveData.lowTexture;
                break;
            case AllSkip:
                SaveData.allSkip = !SaveData.allSkip;
                break;
            }
        loadOptionFlag();
    }

    /**
     * Clamps index to 0..5, stores the value for kind, and moves that slider's cursor to x = 70 +
     * 60 × index.
     */
    void select(int index, int kind) {
        if (kind == textSpeed) {
            if (index > 5) {
                index = 5;
            }
            if (index < 0) {
                index = 0;
            }
            // Speeds are stored reversed: index 0 (left) stores 5, index 5 stores 0; e.g. index 2
            // stores 3 and puts the cursor at x 190.
            SaveData.messageSpeed = 5 - index;
            textSpeedSprite.x = 70 + index * 60;
        } else if (kind == autoSpeed) {
            if (index > 5) {
                index = 5;
            }
            if (index < 0) {
                index = 0;
            }
            SaveData.autoSpeed = 5 - index;
            autoSpeedSprite.x = 70 + index * 60;
        } else if (kind == bgmVolume) {
            if (index > 5) {
                index = 5;
            }
            if (index < 0) {
                index = 0;
            }
            // Volumes and opacity store the index directly.
            SaveData.bgmVolume = index;
            SoundResource.setVolume(-1.0f);
            bgmVolumeSprite.x = 70 + index * 60;
        } else if (kind == seVolume) {
            if (index > 5) {
                index = 5;
            }
            if (index < 0) {
                index = 0;
            }
            SaveData.seVolume = index;
            seVolumeSprite.x = 70 + index * 60;
        } else if (kind == opacity) {
            if (index > 5) {
                index = 5;
            }
            if (index < 0) {
                index = 0;
            }
            SaveData.opacity = index;
            opacitySprite.x = 70 + index * 60;
        }
    }

    /**
     * Turns the stored value back into a cell index, steps it by add, and lets select clamp; e.g.
     * messageSpeed 2 is index 3, add +1 gives index 4 and stores 1.
     */
    void selectBarIndex(int kind, int add) {
        if (kind == textSpeed) {
            select(5 - SaveData.messageSpeed + add, textSpeed);
        }
        if (kind == autoSpeed) {
            select(5 - SaveData.autoSpeed + add, autoSpeed);
        }
        if (kind == seVolume) {
            select(SaveData.seVolume + add, seVolume);
        }
        if (kind == bgmVolume) {
            select(SaveData.bgmVolume + add, bgmVolume);
        }
        if (kind == opacity) {
            select(SaveData.opacity + add, opacity);
        }
    }

    /**
     * Dereferences every switch and cursor sprite, so it can only run after onActivate has created
     * them all.
     */
    void loadOptionFlag() {
        select(5 - SaveData.messageSpeed, textSpeed);
        select(5 - SaveData.autoSpeed, autoSpeed);
        select(SaveData.seVolume, seVolume);
        select(SaveData.bgmVolume, bgmVolume);
        select(SaveData.opacity, opacity);

        // Shows on only when the setting is on and the device has a vibrator.
        if (SaveData.vibration && hasVibrator()) {
            vibrate.setTexture(Resource.texture("b10_a_on"));
        } else {
            vibrate.setTexture(Resource.texture("b10_a_off"));
        }

        if (SaveData.buttonHide) {
            buttonHide.setTexture(Resource.texture("b10_a_on"));
        } else {
            buttonHide.setTexture(Resource.texture("b10_a_off"));
        }

        if (SaveData.buttonArrange) {
            buttonArrange.setTexture(Resource.texture("b10_b_on"));
        } else {
            buttonArrange.setTexture(Resource.texture("b10_b_off"));
        }

        if (SaveData.allSkip) {
            allSkip.setTexture(Resource.texture("b10_e_on"));
        } else {
            allSkip.setTexture(Resource.texture("b10_e_off"));
        }

        // Inverted: the switch shows on while global flag 41 is false.
        if (!FlagManager.get(FlagManager.FlagType.GLOBAL, 41)) {
            horror.setTexture(Resource.texture("b10_a_on"));
        } else {
            horror.setTexture(Resource.texture("b10_a_off"));
        }

        if (SaveData.lowTexture) {
            lowTexture.setTexture(Resource.texture("b10_c_on"));
        } else {
            lowTexture.setTexture(Resource.texture("b10_c_off"));
        }
    }

    @Override
    public void onBackKey() {
        super.onBackKey();
        // back is null before onActivate; releasing it saves and returns to the previous scene.
        if (back != null) {
            back.onReleased();
        }
    }

    @Override
    public void onScroll(float sx, float sy, float ex, float ey, float dx, float dy, float scx, float scy) {
        // Fires every slider cell containing the point scx, scy, so dragging across a bar keeps
        // updating that value.
        for (ArrayList<Button> list : selectButtonList) {
            for (Button btn : list) {
                if (btn.hitCheckPoint((int)scx, (int)scy)) {
                    btn.onReleased();
                }
            }
        }
        super.onScroll(sx, sy, ex, ey, dx, dy, scx, scy);
    }

    @Override
    public void onArrowKey(IArrowKeyListener.Direction k) {
        // keyAdapter is null before onActivate.
        if (keyAdapter != null) {
            keyAdapter.onArrowKey(k);
        }
        super.onArrowKey(k);
    }

    @Override
    public void onCenterKey() {
        if (keyAdapter != null) {
            keyAdapter.onCenterKey();
        }
        super.onCenterKey();
    }

    @Override
    public void onMenuKey() {
        // The menu key opens the review dialog only when the review button was created.
        if (review != null) {
            review.onReleased();
        }
        super.onMenuKey();
    }

    @TargetApi(11)
        private boolean hasVibrator() {
        boolean ret = true;
        // Below API 11 the vibrator cannot be queried, so it is assumed present.
        if (Build.VERSION.SDK_INT >= 11) {
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            ret = vib.hasVibrator();
        }
        return ret;
    }
}
