/*
 * Shows a save or a load screen for the novel game, depending on the saveMode flag, with five
 * pages of six slots each (slots 0 to 29), where slot 0 is the auto save. onActivate builds the
 * fixed parts: back button, title, page indicators and a pulsing background. movePage queues a
 * controller task that rebuilds the current page's slot sprites and the key-navigation grid. Each
 * confirmation dialog sets dialogLock, which blocks paging and key input until the dialog's remove
 * clears it. A confirmed load does not run at once: it starts the loadCount countdown, which
 * internalFrame finishes by loading the slot into main and switching to it.
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.syronor.cloudsave.CloudSave;
import jp.syronor.cloudsave.CloudSaveError;

import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.Dialog;
import syronor.kurocoma.object.SaveData;

/**
 * Shared state is changed from click handlers, key handlers, controller tasks and the per-frame
 * callback, so the flags below coordinate all of them.
 */
public class SaveLoadModel extends ModelBase {
    private Button closeButton;
    private CloudSave cloudSave;
    private WebView webView;
    /**
     * Current page, 0 to 4; onFling keeps it in that range and movePage sets it when its task
     * runs.
     */
    private int page = 0;
    private Sprite[] pageButton = new Sprite[5];
    /**
     * Holds every sprite of the current page's slots (buttons, text and thumbnails), so the next
     * rebuild can remove them all.
     */
    ArrayList<Sprite> saveButtons = new ArrayList<Sprite>();
    Sprite ball;
    /**
     * Frames left in the ball's slide; moveDir is the pixels moved per frame, so 5 frames at 20
     * pixels cover the 100-pixel gap between page indicators.
     */
    int move = 0;
    int moveDir = 0;
    boolean dialogLock = false;
    /**
     * Minus one or lower means no load is pending; a positive value counts frames down to a
     * confirmed load, and keys and the back button are ignored meanwhile.
     */
    int loadCount = -1;
    int loadSlot;
    boolean saveMode;
    private MainModel main;
    /**
     * Counted down once per frame; slot clicks only act once it is negative, so taps in the first
     * frames after activation are ignored.
     */
    private int wait;
    private KeyAdapter keyAdapter;

    public SaveLoadModel(Context context, ViewController controller, boolean saveMode, MainModel main) {
        super(context, controller);
        this.saveMode = saveMode;
        this.main = main;

        cloudSave = new CloudSave(NovelGameActivity.getActivity());
    }

    @Override
    public void onActivate() {
        keyAdapter = new KeyAdapter();
        add(keyAdapter);
        // The back button does nothing while a load countdown is running.
        syronor.kurocoma.Button back = new syronor.kurocoma.Button(10, 10, Resource.texture("b01_off"), 50) {
            @Override
            public void onReleased() {
                if (loadCount <= 0)
                    controller.returnScene();
            }
        };
        add(back);
        back.setPressedImage(Resource.texture("b01_on"));

        Texture text;
        if (saveMode) {
            text = Resource.texture("l02");
        } else {
            text = Resource.texture("l01");
        }
        // Subtracting half the texture width from 480 centres the title horizontally on x = 480.
        Sprite spr = (new Sprite(-text.getWidth() / 2
                + 480, 10, text, 60));
        add(spr);
        ball = new Sprite(260, 580, Resource.texture("p01"), 60);
        add(ball);

        for (int i = 0; i < 5; i++) {
            // Invisible hit area for page i, 100 by 100, starting 25 pixels left of the indicator
            // sprite at i * 100 + 260; tapping it jumps straight to that page.
            syronor.kurocoma.Button b = new syronor.kurocoma.Button(i * 100 + 260 - 25, 535, null, 50) {
                int index;

                @Override
                public void onClicked() {
                    movePage(index, true);
                    super.onClicked();
                }

                // Stores the loop index, since the anonymous class cannot capture the changing
                // loop variable i.
                syronor.kurocoma.Button setIndex(int i) {
                    index = i;
                    return this;
                }
            }.setIndex(i);
            add(b);
            b.width = 100;
            b.height = 100;
            spr = (new Sprite(i * 100 + 260, 580, Resource.texture("p02"),
                    50));
            add(spr);
            pageButton[i] = spr;
        }

        // Both movePage calls only queue tasks, so the page shown in the end is the one holding
        // the newest save.
        movePage(0, true);
        wait = 5;
        spr = (new Sprite(-88, 0, Resource.texture("title_back"), 0) {
            // Alpha is |sin(0.02 * frame)| * 0.7, so the background pulses between 0 and 0.7 with
            // a period of about 157 frames.
            public void internalFrame() {
                setAlpha((float) Math.abs(Math.sin(0.02 * currentFrame) * 0.7));
                super.internalFrame();
            }
        });
        spr.scaleValueX = 1.109375;
        spr.scaleValueY = 1.25;
        add(spr);
        movePage(newestPage(), false);
        super.onActivate();
    }

    /**
     * The rebuild is deferred to a controller task; only the ball position is set at once. Nothing
     * happens while a dialog is open, which is why the dialogs clear dialogLock before calling
     * this to refresh.
     */
    void movePage(final int p, boolean ballMove) {
        if (dialogLock)
            return;
        controller.addTask(controller.new SimpleTask(0) {
            public void run(Object tag) {
                // Counts only Buttons so that selected is the grid index of the selected slot,
                // letting the same grid position stay selected on the new page.
                int count = 0;
                int selected = -1;
                for (Sprite spr : saveButtons) {
                    spr.remove();
                    if (keyAdapter.getSelect() == spr) {
                        selected = count;
                    }
                    if (spr instanceof syronor.kurocoma.Button) {
                        count++;
                    }
                }
                saveButtons.clear();
                page = p;
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 2; i++) {
                        // Slot number is row * 2 + column + page * 6; for page 2 the rows hold
                        // slots 12 and 13, 14 and 15, then 16 and 17, at x 15 or 495 and y 90, 250
                        // or 410.
                        addSlot(j * 2 + i + page * 6, i * 480 + 15, j
                                * 160 + 90);
                    }
                }

                // addSlot adds exactly one Button per slot, so six entries fill this array.
                syronor.kurocoma.Button[] array = new syronor.kurocoma.Button[6];
                int i = 0;
                for (Sprite btn : saveButtons) {
                    if (btn instanceof syronor.kurocoma.Button) {
                        array[i++] = (syronor.kurocoma.Button) btn;
                    }
                }
                keyAdapter.clear();
                // The next-page task flings LEFT and the previous-page task flings RIGHT, matching
                // onFling, where LEFT increases the page.
                ViewController.SimpleTask right = controller.new SimpleTask(0) {
                    @Override
                    public void run(Object ud) {
                        onFling(Dir.LEFT);
                    }
                };
                ViewController.SimpleTask left = controller.new SimpleTask(0) {
                    @Override
                    public void run(Object ud) {
                        onFling(Dir.RIGHT);
                    }
                };
                // Each row names a slot's neighbours: the slot above and below in its column,
                // wrapping between top and bottom rows, then the left and right neighbours.
                // Left-column slots lead to the previous page on the left and right-column slots
                // to the next page on the right.
                keyAdapter.add(array[0], array[4], array[2], left, array[1]);
                keyAdapter.add(array[1], array[5], array[3], array[0], right);
                keyAdapter.add(array[2], array[0], array[4], left, array[3]);
                keyAdapter.add(array[3], array[1], array[5], array[2], right);
                keyAdapter.add(array[4], array[2], array[0], left, array[5]);
                keyAdapter.add(array[5], array[3], array[1], array[4], right);
                keyAdapter.setFirst(array[0]);
                if (selected >= 0)
                    keyAdapter.select(array[selected]);
            }
        });
        if (ballMove) {
            ball.x = p * 100 + 260;
        }
    }

    /**
     * Skips slot 0, so the auto save never decides the starting page, and strict > keeps the
     * lowest slot on ties. With no saves it returns page 0; with slot 13 newest, 13 / 6 gives page
     * 2.
     */
    int newestPage() {
        int maxslot = 1;
        long maxtime = 0;
        for (int i = 1; i < 30; i++) {
            long time = SaveData.getSavedTime(i);
            if (time > maxtime) {
                maxslot = i;
                maxtime = time;
            }
        }
        return maxslot / 6;
    }

    void addSlot(final int slot, int x, int y) {
        // In save mode any slot but 0 opens the save dialog; in load mode only a slot holding data
        // does, and only while no load is pending.
        syronor.kurocoma.Button b = new syronor.kurocoma.Button(x, y, Resource.texture("c02_off"), 30) {
            @Override
            public void onClicked() {
                if (wait < 0) {
                    if (saveMode) {
                        // slot 0 is the auto save and cannot be saved by hand
                        if (slot != 0)
                            saveDialog(slot);
                    } else {
                        if (SaveData.isActive(slot) && loadCount < 0)
                            loadDialog(slot);
                    }
                }
                super.onReleased();
            }
        };
        add(b);
        saveButtons.add(b);
        if (SaveData.isActive(slot)) {
            // Slot 0 gets an empty label here because it shows AUTO in the thumbnail position
            // instead.
            String chapter = "DATA" + slot;
            if (slot == 0) {
                chapter = "";
            }
            // Text block to the right of the label: last chapter, last message in brackets, and
            // the save time formatted with date and time.
            Sprite spr = Resource.splitTextSprite(x + 128, y,
                    32,
                    SaveData.getLastChapter(slot) + "@n " + "『"
                            + SaveData.getLastMes(slot) + "』@n "
                            + DateUtils.formatDateTime(context, SaveData.getSavedTime(slot),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
                    20, Color.CYAN, 302, 140, true);
            add(spr);
            saveButtons.add(spr);
            spr = Resource.splitTextSprite(x + 10, y, 46, chapter, 20,
                    Color.WHITE, 128, 38, true);
            add(spr);
            saveButtons.add(spr);
            try {
                if (slot == 0) {
                    spr = Resource.splitTextSprite(x + 10, y + 34, 44,
                            "AUTO", 36,
                            Color.WHITE,
                            128, 72, true);
                    add(spr);
                    saveButtons.add(spr);
                } else {
                    // The thumbnail file name matches the name saveDialog passes to
                    // takeScreenShot; a slot without the file simply shows no picture.
                    String name = NovelGameActivity.getActivity()
                            .getFileStreamPath("").getAbsolutePath()
                            + "/save" + slot + ".jpg";
                    File imgfile = new File(name);
                    if (imgfile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(name);
                        Texture texture = new Texture(bitmap, controller);
                        spr = new Sprite(x + 10, y + 34, texture, 44);
                        add(spr);
                        saveButtons.add(spr);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String text = "DATA" + slot + "@nNO DATA";
            if (slot == 0) {
                text = "AUTO SAVE";
            }
            Sprite spr = Resource.splitTextSprite(x, y, 40, text, 30,
                    Color.WHITE, 450, 140, true);
            add(spr);
            saveButtons.add(spr);
        }
    }


    /**
     * Without a login the Yes button opens the login web view instead of uploading. After login,
     * the current game state is saved, the whole preference store is serialized and uploaded under
     * the app's version number, and the callback reports the expiry date or the error.
     */
    void cloudSaveDialog() {
        Dialog dialog = new Dialog(100, "将要备份@n存档。@n既存的备份将被覆盖。") {
            public void onYes() {
                if (!cloudSave.checkLogin()) {
                    addWebView();
                } else {
                    dialogLock = false;
                    main.save();
                    SaveData.saveCommon();
                    byte[] data = CloudSave.serializePrefs(SaveData
                            .getPreference());
                    cloudSave.cloudSave(
                            ""
                                    + SaveData.getVersionNumber(context),
                            data, cloudSave.new CloudSaveCallback() {
                                public void onSaveComplete(String date,
                                                           CloudSaveError e) {
                                    if (e == null) {
                                        NovelGameActivity.showDialog(
                                                "已备份。" + "存档的有效期限为" + date + "。");
                                    } else {
                                        NovelGameActivity.showDialog("存档失败。("
                                                + e.info + ")");
                                    }
                                }
                            });
                    // dialogLock was cleared above, so this refresh is not ignored.
                    movePage(page, true);
                    super.onYes();
                }
            }

            @Override
            public void remove() {
                dialogLock = false;
                super.remove();
            }
        };
        add(dialog);
        dialogLock = true;
    }

    /**
     * Each call adds a new full-screen web view and a 120 by 60 close button to the activity; the
     * close button hides both views.
     */
    void addWebView() {
        webView = cloudSave.createWebview(NovelGameActivity.getActivity(),
                cloudSave.new CloudLoginCallback() {
                    public void onLogin(String syronorId, CloudSaveError e) {
                        // After login the web view and its close button are hidden.
                        webView.setVisibility(View.GONE);
                        closeButton.setVisibility(View.GONE);
                    }
                });
        NovelGameActivity.getActivity().addContentView(webView,
                new ViewGroup.LayoutParams(controller.getWidth(),
                        controller.getHeight()));
        closeButton = new android.widget.Button(
                NovelGameActivity.getActivity());
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
            }
        });

        NovelGameActivity.getActivity().addContentView(closeButton,
                new ViewGroup.LayoutParams(120, 60));
    }

    /**
     * After login, downloads the backup and, if it holds any entries, writes them all into the
     * save preferences before confirming completion with the service. An empty backup writes
     * nothing and shows no message.
     */
    void cloudLoadDialog() {
        Dialog dialog = new Dialog(100, "从备份复原资料。@n现在的存档将被@n「全部」覆盖，@n备份资料将从@n服务器中消失@n可以吗？") {
            public void onYes() {
                if (!cloudSave.checkLogin()) {
                    addWebView();
                } else {
                    dialogLock = false;
                    cloudSave.cloudLoad(cloudSave.new CloudLoadCallback() {
                        public void onLoadComplete(String version, String md5,
                                                   byte[] data, CloudSaveError error) {
                            if (error == null) {
                                Map<String, ?> map = CloudSave
                                        .deserializePrefs(data);
                                if (map.size() > 0) {
                                    CloudSave.writeAllPrefs(SaveData.getPreference(), map);
                                    cloudSave.cloudLoadComplete(cloudSave.new CloudCompleteCallback() {
                                        public void onComplete(CloudSaveError e) {
                                            if (e != null) {
                                                NovelGameActivity.showDialog("发生错误" + e.error);
                                            } else {
                                                NovelGameActivity.showDialog("已从备份复原");
                                            }
                                            // Common data is reloaded from the rewritten
                                            // preferences even when the completion step reports an
                                            // error.
                                            SaveData.loadCommon();
                                        }
                                    });
                                }
                            } else {
                                NovelGameActivity.showDialog("读取失败(" + error.info + ")");
                            }
                        }
                    });
                    super.onYes();
                }
            }

            @Override
            public void remove() {
                dialogLock = false;
                super.remove();
            }
        };
        add(dialog);
        dialogLock = true;
    }

    void saveDialog(final int slot) {
        Dialog dialog = new Dialog(100, "可以进行存档吗？") {
            public void onYes() {
                dialogLock = false;
                // The screenshot covers the main scene and its UI layer; slot 0 gets none,
                // matching the AUTO label shown instead of a thumbnail.
                ModelBase[] list = new ModelBase[]{main, main.uiModel};
                if (slot != 0)
                    controller.takeScreenShot("save" + slot, Arrays.asList(list));
                // Main writes its state first, then common and slot data are stored, so the slot
                // receives the current game position.
                main.save();
                SaveData.saveCommon();
                SaveData.saveSlot(slot);
                NovelGameActivity.showToast("已存档");
                movePage(page, true);
                super.onYes();
            }

            @Override
            public void remove() {
                dialogLock = false;
                super.remove();
            }
        };
        add(dialog);
        dialogLock = true;
    }

    void loadDialog(final int slot) {
        Dialog dialog = new Dialog(100, "可以读取存档吗？") {
            public void onYes() {
                SoundResource.stopBGM();
                // Loading waits about 30 frames; meanwhile keys and the back button are ignored
                // and slot clicks cannot start a second load.
                loadCount = 30;
                loadSlot = slot;
                super.onYes();
            }

            @Override
            public void remove() {
                dialogLock = false;
                super.remove();
            }
        };
        add(dialog);
        dialogLock = true;
    }

    @Override
    public void internalFrame() {
        wait--;
        if (move > 0) {
            move--;
            ball.x += moveDir;
        }
        // When no slide is running the ball snaps to the current page, which also corrects its
        // position after a direct jump or a rebuild.
        if (move == 0) {
            ball.x = page * 100 + 260;
        }
        // Runs once, on the frame where the countdown reaches 1; afterwards loadCount keeps
        // falling below zero.
        if (loadCount == 1) {
            SaveData.loadSlot(loadSlot);
            main.load();
            NovelGameActivity.showToast("已读取");
            controller.changeScene(main);
        }
        loadCount--;
        super.internalFrame();
    }

    @Override
    public void onBackKey() {
        // The web view, if one exists, steps back in its history; the scene is left only when no
        // dialog is open.
        if (loadCount <= 0) {
            if (webView != null) {
                webView.goBack();
            }
            super.onBackKey();
            if (!dialogLock)
                controller.returnScene();
        }
    }

    @Override
    public synchronized void onFling(Dir d) {
        super.onFling(d);
        if (!dialogLock) {
            if (d.equals(Dir.LEFT)) {
                // Ignored while the ball is still sliding, so a page change finishes before the
                // next one starts, and the page stays within 0 to 4.
                if (page < 4 && move == 0) {
                    page++;
                    move = 5;
                    moveDir = 20;
                    movePage(page, false);
                }
            } else if (d.equals(Dir.RIGHT)) {
                if (page > 0 && move == 0) {
                    page--;
                    move = 5;
                    moveDir = -20;
                    movePage(page, false);
                }
            }
        }
    }

    @Override
    public void onArrowKey(IArrowKeyListener.Direction dir) {
        // Arrow keys move the selection grid only when no dialog is open; otherwise they reach the
        // base class alone.
        if (loadCount <= 0) {
            if (!dialogLock) {
                keyAdapter.onArrowKey(dir);
            }
            super.onArrowKey(dir);
        }
    }

    @Override
    public void onCenterKey() {
        // Enter activates the selected slot only when no dialog is open and no load is pending.
        if (loadCount <= 0) {
            if (!dialogLock)
                keyAdapter.onCenterKey();
            super.onCenterKey();
        }
    }
}
