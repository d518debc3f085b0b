/*
 * Builds a typewriter-style message from marked-up text. mes splits the text on @n into lines and
 * makes one hidden text sprite per character, 29 apart across a line and 50 apart between lines;
 * waitArray records the frame count that gates each character. Tags made of % plus a two-letter
 * type and a one-character argument change colour, speed, pauses, shaking and the horror
 * substitution, and open or close ruby readings, which are centred above their base text.
 * internalFrame counts time up each frame and shows the glyphs and readings whose frames have
 * passed. skip, check and isSkipping compare time with the last entry of waitArray. Glyph and
 * reading sprites are added to the parent, not to this sprite, so clearMessage and remove take
 * them out one by one.
 */
package syronor.kurocoma.object;

import android.graphics.Color;

import java.util.ArrayList;

import syronor.kurocoma.FontTexture;
import syronor.kurocoma.NLog;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.tween.Shake;
import syronor.kurocoma.tween.Tween;

/**
 * メッセージウィンドウ。
 * １文字単位でスプライトを表示。
 * ウェイトとルビの中央揃え処理も行う。
 */
public class Message extends Sprite
{
    /**
     * Line height: line n of the message is drawn at y + n * 50.
     */
    private static final int VSPACE = 50;
    private ArrayList<Sprite> messageSprite = new ArrayList<Sprite>();
    /**
     * Parallel to messageSprite: entry i is the value of wait when glyph i was laid out.
     */
    private ArrayList<Integer> waitArray = new ArrayList<Integer>();
    private ArrayList<Ruby> rubyArray = new ArrayList<Ruby>();
    private int color = Color.rgb(255, 255, 255);
    /**
     * -1 is 0xFFFFFFFF, opaque white, until setBaseColor changes it; mes and %coe restore color to
     * this value.
     */
    private int baseColor = -1;
    int autoWait;
    /**
     * Frames since the current message began. mes resets it to 0, and a %wt before the first glyph
     * makes it start negative.
     */
    int time;
    /**
     * Frame at which the next glyph will be scheduled; it grows by speed per glyph and by %wt
     * pauses.
     */
    int wait;
    /**
     * Frames added per glyph, taken from SaveData.messageSpeed unless a %sp tag overrides it.
     */
    int speed;
    //ホラータグ状態
    private boolean horror = false;
    //ルビフラグ
    private boolean ruby = false;
    /**
     * 0->通常のテキスト
     * 1->読み（本文にも残す）
     * 2->読み（本文に残さない）
     */
    private int yomi = 0;
    /**
     * The ruby being collected between %rbs and its closing tag; null otherwise.
     */
    private Ruby rubyObject;

    //振動文字のトゥイーン
    private Tween vib = new Tween();

    /**
     * Set by %qu; glyphs created while it is on get a Shake tween.
     */
    boolean mesVib = false;

    /**
     * Glyphs created by the current mes call; isSkipping scales its pause with this count.
     */
    private int messageLength = 0;
    int mesLine = 0;
    /**
     * Horizontal offset of the next glyph within the current line.
     */
    double mesX = 0;

    /**
     * Text returned by the last mes call.
     */
    public String lastMes = "";

    /**
     * コンストラクタ
     *
     * @param x        X座標
     * @param y        Y座標
     * @param t        テクスチャ
     * @param priority 表示優先度
     */
    public Message(int x, int y, Texture t, int priority)
    {
        super(x, y, t, priority);
    }

    /**
     * メッセージを文字単位に分解。
     * デリミタは@n（改行）&%(命令)
     *
     * @param message 表示するメッセージ
     */
    public synchronized String mes(String message)
    {
        return mes(message, false);
    }

    public synchronized String mes(String message, boolean instantly)
    {
        StringBuffer rem = new StringBuffer();
        // Re-read on every call, so a %sp change in one message does not carry over to the next.
        speed = SaveData.messageSpeed;
        if (!isActive)
        {
            // Only logs; the glyphs below are still added through parent.
            NLog.d("Message", "メッセージが未初期化です");
        }
        //すべてのメッセージを削除
        for (Sprite s : messageSprite)
        {
            s.remove();
        }
        time = 0;
        messageLength = 0;
        messageSprite.clear();
        waitArray.clear();
        horror = false;
        color = baseColor;
        mesVib = false;
        vib.clearAll();

        mesX = 0;
        mesLine = 0;
        removeRuby();
        rubyObject = null;
        ruby = false;
        wait = 0;
        //メッセージを解析
        String[] lines = message.split("@n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            for (int c = 0; c < line.length(); c++)
            {
                String name = line.substring(c, c + 1);
                // A % with fewer than three characters after it is shown as it is.
                if (name.equals("%") && c + 4 <= line.length())
                {
                    //命令文
                    String type = line.substring(c + 1, c + 3);
                    String arg = line.substring(c + 3, c + 4);
                    // messageLength is the number of glyphs so far, so tags record their positions
                    // as glyph indices.
                    script(type, arg, messageLength);
                    // For %wt2 found at c, type is "wt" and arg is "2"; c += 3 plus the loop's c++
                    // moves past all four characters.
                    c += 3;
                    continue;
                }
                // Runs before the ruby bracket checks, so while horror is on, brackets also become
                // × and lose their meaning.
                if (horror)
                {
                    name = "×";
                }
                // Inside a ruby, ( ) mark a reading that is kept in the returned text and [ ] a
                // reading left out of it; no bracket is drawn. For %rbs漢字[かんじ]%rbe the base glyphs
                // are drawn and かんじ becomes the reading only.
                if (ruby && name.equals("("))
                {
                    yomi = 1;
                    rem.append(name);
                    continue;
                } else if (ruby && name.equals(")"))
                {
                    yomi = 0;
                    rem.append(name);
                    continue;
                } else if (ruby && name.equals("["))
                {
                    yomi = 2;
                    continue;
                } else if (ruby && name.equals("]"))
                {
                    yomi = 0;
                    continue;
                }
                if (yomi != 2)
                    rem.append(name);

                // Reading characters are collected in rubyObject.yomi and get no glyph; script
                // draws them when the ruby closes.
                if (yomi >= 1)
                {
                    rubyObject.yomi += name;
                    continue;
                }
                Sprite s = Resource.textSprite(x + mesX, y + mesLine * VSPACE, priority, name, 29, color);

                if (s.getTexture() instanceof FontTexture)
                {
                    ((FontTexture) s.getTexture()).getUsedPaint();
                }
                // Fixed advance of 29 per character, whatever the glyph's actual width.
                mesX += 29;
                // Hidden until internalFrame reveals it.
                s.setVisible(false);
                messageSprite.add(s);
                waitArray.add(wait);
                // With instantly, entries change only at %wt tags, so the text otherwise appears
                // at once.
                if (!instantly)
                {
                    // With speed 2 and three glyphs the entries are 0, 2 and 4; internalFrame
                    // shows the glyphs at time 0, 0 and 2, and check turns false at 4.
                    wait += speed;
                }
                // Added to the parent model, which is why remove and clearMessage must take glyphs
                // out one by one.
                parent.add(s);
                if (mesVib)
                {
                    vib.add(new Shake(s));
                }
                messageLength++;
            }

            // Each @n-separated part becomes a line, in the returned text as well.
            mesLine++;
            mesX = 0;
            rem.append("\n");
        }
        lastMes = rem.toString();
        return rem.toString();
    }

    /**
     * タグを削除し、改行を反映させたメッセージを作成
     *
     * @param message 元のメッセージ
     * @return 整形したメッセージ
     */
    public synchronized String digest(String message)
    {
        //入力文字列を改行で分割
        String[] lines = message.split("@n");
        //出力用文字列
        StringBuffer mes = new StringBuffer();
        // Drops each % together with the three characters after it, the same shape mes treats as a
        // tag; ruby brackets stay. "A%co1B@nC" gives "AB\nC\n\n": each line ends with a newline,
        // plus one more at the end.
        for (String line : lines)
        {
            //タグを削除
            mes.append(line.replaceAll("%...", ""));
            mes.append("\n");
        }
        mes.append("\n");
        return mes.toString();
    }


    /**
     * スクリプトタグ処理部分
     *
     * @param type       タグの種類
     * @param arg        タグの引数
     * @param startIndex 現在の文字位置
     */
    private void script(String type, String arg, int startIndex)
    {
        // A ho tag is honoured only while global flag 41 is set; otherwise it matches none of the
        // branches below and is ignored. Arguments other than s or e do nothing.
        if (type.equals("ho") && FlagManager.get(FlagManager.FlagType.GLOBAL, 41))
        {
            if (arg.equals("s"))
            {
                horror = true;
            } else if (arg.equals("e"))
            {
                horror = false;
            }
        } else if (type.equals("co"))
        {
            //状態を変更
            if (arg.equals("0"))
            {
                // Colour tags affect only glyphs created after them.
                color = Color.WHITE;
            } else if (arg.equals("1"))
            {
                color = Color.RED;
            } else if (arg.equals("e"))
            {
                color = baseColor;
            }
        } else if (type.equals("wt"))
        {
            //ウェイトの追加
            try
            {
                // The argument is one character, so a pause is 0 to 9 times 30 frames; a non-digit
                // is logged and skipped.
                int timeWait = Integer.parseInt(arg);
                // Adds to the last glyph's entry, which gates the next glyph. For example, %wt2
                // delays it by 60 frames, and every later glyph with it. Before the first glyph it
                // holds back the whole message instead.
                int index = waitArray.size() - 1;
                if (index < 0)
                {
                    // time goes negative, and internalFrame's time >= 0 checks keep glyphs and
                    // readings hidden until it climbs back to zero.
                    time -= timeWait * 30;
                    return;
                }
                int value = waitArray.get(index);
                waitArray.set(index, value + timeWait * 30);
                wait += timeWait * 30;
            } catch (NumberFormatException e)
            {
                NLog.e("Togabito:Message", "WTタグの解釈失敗");
            }
        } else if (type.equals("sp"))
        {
            //表示速度の書式を追加
            if (arg.equals("e"))
            {
                speed = SaveData.messageSpeed;
            } else
            {
                try
                {
                    // Applies from the next glyph on; %sp0 makes the following glyphs appear
                    // together.
                    speed = Integer.parseInt(arg);
                } catch (NumberFormatException e)
                {
                    NLog.e("Togabito:Message", "SPタグの解釈失敗");
                }
            }
        } else if (type.equals("qu"))
        {
            //振動文字の有効化・無効化
            if (arg.equals("e"))
            {
                mesVib = false;
            } else
            {
                try
                {
                    // Any nonzero digit turns shaking on for the glyphs that follow.
                    int val = Integer.parseInt(arg);
                    if (val == 0)
                        mesVib = false;
                    else
                        mesVib = true;
                } catch (NumberFormatException e)
                {
                    NLog.e("Togabito:Message", "QUタグの解釈失敗");
                }
            }
        } else if (type.equals("rb"))
        {
            // Only s opens a ruby; any other argument closes the open one, and a close with no
            // ruby open does nothing.
            if (arg.equals("s"))
            {
                rubyObject = new Ruby();
                ruby = true;
                //ルビの開始位置を座標・文字位置で記録
                rubyObject.startIndex = startIndex;
                rubyObject.startX = x + mesX;
                rubyObject.startY = y + mesLine * VSPACE;
                // The reading shows at the frame when the base text starts, which the last glyph's
                // entry gates.
                rubyObject.wait = waitArray.isEmpty() ? 0 : waitArray.get(waitArray.size() - 1);
            } else
            {
                //ルビの終了位置を記録
                if (rubyObject == null)
                    return;
                rubyArray.add(rubyObject);
                ruby = false;
                rubyObject.endIndex = startIndex;
                rubyObject.endX = x + mesX;
                rubyObject.endY = y + mesLine * VSPACE;
                // When the reading, at 14 per character, is wider than the base text, the span is
                // widened equally on both sides. For a one-glyph base (29) with a three-character
                // reading (42), add is 13, so each side moves out by 6.5.
                if (rubyObject.endX - rubyObject.startX < rubyObject.yomi.length() * 14)
                {
                    double add = rubyObject.yomi.length() * 14 - (rubyObject.endX - rubyObject.startX);
                    rubyObject.endX += add / 2;
                    rubyObject.startX -= add / 2;
                }
                // Reading characters are spread evenly over the span, each centred on its slot; in
                // the example above space is 14 and the first centre is startX + 7.
                double space = (rubyObject.endX - rubyObject.startX) / rubyObject.yomi.length();
                for (int i = 0; i < rubyObject.yomi.length(); i++)
                {
                    double rX = rubyObject.startX + (i + 0.5) * space;
                    // Places the reading 28 above the top of the base line.
                    double rY = rubyObject.startY - 16 - 12;
                    Sprite s
                            = Resource.textSprite(rX, rY, priority + 1, rubyObject.yomi.substring(i, i + 1), 14, Color.WHITE, false);
                    // Shifts left by half the sprite's width so that its centre, not its left
                    // edge, lands on rX.
                    s.x -= s.width / 2;
                    rubyObject.fontSprite.add(s);
                    parent.add(s);
                }
                // Cleared so that a second closing tag is caught by the null check above.
                rubyObject = null;
            }
        }
    }

    /**
     * メッセージをクリアする。
     */
    public void clearMessage()
    {
        for (Sprite s : messageSprite)
        {
            s.remove();
        }

        // waitArray and time stay as they are, so check, skip and isSkipping keep answering for
        // the cleared text.
        messageSprite.clear();
        removeRuby();
    }

    private void removeRuby()
    {
        for (Ruby r : rubyArray)
        {
            if (r.fontSprite != null)
                for (Sprite s : r.fontSprite)
                {
                    s.remove();
                }
        }
        rubyArray.clear();
    }

    @Override
    public void remove()
    {
        // Glyphs and readings live in the parent, so they are removed before this sprite.
        for (Sprite s : messageSprite)
        {
            s.remove();
        }

        messageSprite.clear();
        removeRuby();
        super.remove();
    }

    /**
     * メッセージを最後まで出力する。
     *
     * @return 途中からスキップした場合true
     */
    public boolean skip()
    {
        if (waitArray.size() < 1)
        {//メッセージがない場合
            return false;
        } else if (time < waitArray.get(waitArray.size() - 1))
        {//メッセージの途中の場合
            // Jumping time to the last entry lets the next internalFrame show every glyph and
            // reading, since entries never decrease. Each glyph adds a non-negative speed, and a
            // %wt raises wait by as much as the entry it changes.
            time = waitArray.get(waitArray.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * メッセージが表示中かを返す。
     *
     * @return 表示中ならtrue
     */
    public boolean check()
    {
        if (waitArray.size() < 1)
        {
            return false;
        }
        if (time < waitArray.get(waitArray.size() - 1))
        {
            return true;
        }
        return false;
    }

    /**
     * スキップ中かどうか
     *
     * @return 表示中または表示後の待ち時間中ならtrue
     */
    public boolean isSkipping()
    {
        if (waitArray.size() <= 0)
        {
            return false;
        }
        if (time < waitArray.get(waitArray.size() - 1))
        {
            return true;
        }
        // After the text is fully shown, counts a further 30 + 0.5 * (autoSpeed + 1) *
        // messageLength frames; with autoSpeed 1 and 20 glyphs that is 50 frames.
        if (time < waitArray.get(waitArray.size() - 1) + 30 + 0.5 * (SaveData.autoSpeed + 1) * messageLength)
        {
            return true;
        }


        return false;
    }


    @Override
    public void internalFrame()
    {
        int i;
        //次の文字を表示する時刻（直前に表示した文字のウェイト）
        int threshold = 0;
        // Stops at the first glyph whose gate has not passed. threshold lags one entry behind, so
        // glyph i shows once time reaches entry i - 1, and the first glyph as soon as time is 0.
        for (i = 0; i < messageSprite.size() && time >= 0; i++)
        {
            // When visible is false the loop breaks at once, so every glyph is hidden below.
            if (time >= threshold && visible)
            {
                messageSprite.get(i).setVisible(true);
                threshold = waitArray.get(i);
            } else
            {
                break;
            }
        }

        // Hides the remaining glyphs every frame, so a rewound time or a hidden window takes
        // effect here.
        for (; i < messageSprite.size(); i++)
        {
            messageSprite.get(i).setVisible(false);
        }

        Ruby r;
        for (i = 0; i < rubyArray.size(); i++)
        {
            r = rubyArray.get(i);
            // Readings are checked in order and the loop stops at the first one not yet due, so a
            // reading never appears before an earlier one.
            if (time >= r.wait && visible && time >= 0)
            {
                if (r.fontSprite != null)
                {
                    for (Sprite s : r.fontSprite)
                    {
                        s.setVisible(true);
                    }
                }
            } else
            {
                break;
            }
        }
        for (; i < rubyArray.size(); i++)
        {
            r = rubyArray.get(i);
            if (r.fontSprite != null)
            {
                for (Sprite s : r.fontSprite)
                {
                    s.setVisible(false);
                }
            }
        }

        // Advances after drawing, so glyphs gated at 0 show on the first frame after mes.
        time++;
        // Advances the shake tweens of vibrating glyphs.
        vib.internalFrame();
        super.internalFrame();
    }

    public void setColor(int color)
    {
        // Affects only glyphs created later; the next mes call or a %coe tag resets it to
        // baseColor.
        this.color = color;
    }

    public void setBaseColor(int color)
    {
        baseColor = color;
        this.color = color;
    }

    public ArrayList<Sprite> getMessageSprite()
    {
        // Returns the live list, which the next mes or clearMessage empties.
        return messageSprite;
    }

    /**
     * Data of one %rb ruby: its start and end glyph indices and positions, the reading text, the
     * frame at which it shows, and its drawn sprites.
     */
    private class Ruby
    {
        protected int startIndex;
        protected int endIndex;
        protected double startX;
        protected double startY;
        protected double endX;
        protected double endY;
        protected String text = "";
        protected String yomi = "";
        protected int wait;

        /**
         * Filled when the ruby closes; removeRuby takes these sprites out of the parent.
         */
        protected ArrayList<Sprite> fontSprite = new ArrayList<Sprite>();

        public Ruby()
        {
        }
    }


}
