/*
 * Title scene that offers one jump button for each set global flag from 3 to 10. When a button is
 * clicked, the scene fades to black and hands over to a MainModel that jumps to that button's
 * script and label. The constructor counts the set flags to pick the first button's height, and
 * onActivate creates the buttons in flag order and registers them with the key adapter. Each
 * button stores its target in script and label, then calls start, which arms the startCount
 * countdown that internalFrame runs every frame. While that count is above zero, clicks, the back
 * button and the back key are ignored.
 */
package syronor.kurocoma.model;

import android.content.Context;

import java.util.ArrayList;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.FlagManager;

/**
 * タイトル画面。
 * ゲームを開始する。
 */
public class StartModel extends ModelBase
{
    private Button black;
    private Button first, last;
    /**
     * Frame countdown for the start fade. start sets it to 130 and internalFrame decrements it
     * every frame, so it drifts below zero while idle; every guard tests > 0, so any value of zero
     * or less means idle.
     */
    protected int startCount = 0;
    /**
     * Every button created in onActivate, the back button included, so that start can disable them
     * together.
     */
    private ArrayList<Button> buttons = new ArrayList<>();
    //オンボタンイメージ
    private String[] pathOn = {"sce_tit_00_on", "sce_tit_01_on", "sce_tit_02_on",
            "sce_tit_03_on", "sce_tit_04_on", "sce_tit_05_on", "sce_tit_ep_on", "sce_tit_c01_on"};
    //オフボタンイメージ
    private String[] pathOff = {"sce_tit_00_off", "sce_tit_01_off", "sce_tit_02_off",
            "sce_tit_03_off", "sce_tit_04_off", "sce_tit_05_off", "sce_tit_ep_off", "sce_tit_c01_off"};
    private KeyAdapter keyAdapter = new KeyAdapter();
    /**
     * Position of the next jump button; btn advances both after each button.
     */
    private int buttonY = 5;
    private int buttonX = 330;
    /**
     * Number of jump buttons onActivate will create, counted from the same flags it checks.
     */
    int buttonNum;
    //ジャンプ先のスクリプト名
    String script;
    //ジャンプ後のラベル
    String label;

    public StartModel(Context context, ViewController controller)
    {
        super(context, controller);
        startCount = 0;
        buttonNum = 0;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 3))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 4))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 5))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 6))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 7))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 8))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 9))
            buttonNum++;
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 10))
            buttonNum++;
        // Centres the column of buttons. Each button sits 70 below the previous one, so the first
        // and last straddle y = 290 for any count. With 4 buttons the first is at 320 - 140 + 5 =
        // 185 and the last at 185 + 3 * 70 = 395.
        buttonY = 320 - (buttonNum * 35) + 5;
    }

    @Override
    public void onActivate()
    {
        super.onActivate();
        add(keyAdapter);
        //もしフラグが付いていたら、その日を選択できる。
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 3))
            btn("プロローグ", "001", "001", 0);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 4))
            btn("１日目", "002", "002", 1);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 5))
            btn("２日目", "003a", "003a", 2);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 6))
            btn("３日目", "004", "004", 3);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 7))
            btn("４日目", "006", "006", 4);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 8))
            btn("５日目", "007a", "007a", 5);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 9))
            btn("エピローグ", "009", "009", 6);
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 10))
            btn("もう一人の生存者", "c01", "c01", 7);

        //キーアダプターの初期設定
        if (first != null)
        {
            keyAdapter.setFirst(first);
        }
        keyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, last);

        keyAdapter.setReverseOrder();

        //戻るボタン
        final Button b01 = new Button(10, 10, Resource.texture("b01_off"), 50)
        {
            @Override
            public void onReleased()
            {//選択時の処理
                if (startCount > 0)
                    return;
                controller.returnScene();
                super.onReleased();
            }
        };
        add(b01);
        b01.setPressedImage(Resource.texture("b01_on"));
        buttons.add(b01);
        // Background at priority 5, below the jump buttons (30) and the back button (50); start
        // places the black overlay at the same -88 offset.
        Sprite pic = new Sprite(-88, 0, Resource.texture("title_back"), 5);
        pic.scaleValueX = 1136.0 / 1024;
        pic.scaleValueY = 450.0 / 360;
        add(pic);

    }

    /**
     * 引数のテキストスクリプトファイル名、フラグで作成
     *
     * @param title  表示名
     * @param script ジャンプ先のスクリプト名
     * @param label  ジャンプ後のラベル
     * @param imageIndex ボタン画像の番号
     */
    void btn(String title, final String script, final String label, final int imageIndex)
    {
        /* ボタンの設置
		 */
        Button b = new Button(buttonX, buttonY, Resource.texture(pathOff[imageIndex]), 30)
        {
            @Override
            public void onClicked()
            {
                if (startCount > 0)
                    return;
                // Kept in the outer fields because internalFrame reads them later, when the
                // countdown reaches 10 and MainModel is built.
                StartModel.this.script = script;
                StartModel.this.label = label;
                StartModel.this.start();
                super.onClicked();
            }
        };
        add(b);
        b.setPressedImage(Resource.texture(pathOn[imageIndex]));
        buttons.add(b);

        // Registers the button with the key adapter together with the previously created one,
        // which is null for the first.
        keyAdapter.add(b, last, null, null, null);
        if (first == null)
            first = b;
        last = b;
        // Buttons step 70 down and zigzag in x: 330, then 430, then 530, which is over 430 and so
        // resets to 330. This gives 330, 430, 330, 430 and so on.
        buttonY += 70;
        buttonX += 100;
        if (buttonX > 430)
            buttonX = 330;
    }

    @Override
    public void internalFrame()
    {
        // Checked before the decrement, so the scene change happens once the count has fallen from
        // 130 to 10. It happens once per start, because start will not re-arm while the count is
        // positive.
        if (startCount == 10)
        {
            MainModel main = new MainModel(context, controller);
            main.jump(script, label);
            SoundResource.stopBGM();
            controller.changeScene(main, true);
        }
        if (startCount > 0)
        {
            if (black != null)
            {
                // Alpha climbs as the count falls: 0 at 120, 0.5 at 60 and 110/120 at 10. The
                // first ten frames, counts 130 down to 121, give negative values.
                black.setAlpha((120 - startCount) * 1.0f / 120);
                // Lowers the music by 0.1/12 each frame, about 0.1 every twelve frames, while the
                // overlay fades in.
                SoundResource.fadeBGM(-0.1f / 12);
            }
        }
        startCount--;
        super.internalFrame();
    }

    void start()
    {
        if (startCount > 0)
            return;
        // Priority 100 puts the overlay above every button and the background.
        black = new Button(-88, 0, Resource.texture("black"), 100);
        black.scaleValueX = 1136.0 / 16;
        black.scaleValueY = 40.0;
        add(black);
        // Disables every button, the back button included, so none reacts during the fade.
        for (Button b : buttons)
        {
            b.setEnabled(false);
        }
        startCount = 130;
    }

    @Override
    public void onBackKey()
    {
        // The back key is ignored during the fade, as the back button is.
        if (startCount > 0)
            return;
        controller.returnScene();
        super.onBackKey();
    }

    @Override
    public void onArrowKey(IArrowKeyListener.Direction direction)
    {
        // Arrow keys move the selection through the links registered with the key adapter in
        // onActivate.
        keyAdapter.onArrowKey(direction);
        super.onArrowKey(direction);
    }

    @Override
    public void onCenterKey()
    {
        keyAdapter.onCenterKey();
        super.onCenterKey();
    }


}
