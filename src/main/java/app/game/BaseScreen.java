/*
 * Base for the game's screens. init gathers the shared singletons and drawing objects, paint and
 * process advance the tick and frame counters, and release clears the renderer's effects as init
 * did. getParam and setParam expose settings through keys whose upper 16 bits pick a value in
 * RanchState's options or config, and setParam adds audio, input and redraw side effects. The
 * static helpers format amounts by the currency setting in config.values[17]. drawDialogFull lays
 * out a dialog centred at 120, draws it through RanchState and returns its bounds. Commands open
 * as windows pushed onto the GameLoop.
 */
package app.game;

import app.battle.Racehorse;
import app.media.ViewScene;
import app.media.EffectManager;
import app.media.Renderer;
import app.media.BoardLayer;
import app.state.RanchState;
import java.io.IOException;
import kairo.android.core.Action;
import kairo.android.core.Effect;
import kairo.android.scene.Scene;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.SoundMixer;
import kairo.android.ui.TextStyle;
import kairo.android.ui.UiManager;
import kairo.android.util.Bits;
import kairo.android.util.LocaleUtil;
import kairo.android.util.StringUtil;

public class BaseScreen extends Scene {

	/**
	 * -1 after init means nothing chosen; selectItem stores the chosen index.
	 */
	protected int selectedIndex;
	protected int frameCount;
	protected int tick;

	protected IApplication app;
	protected UiManager ui;
	protected GameLoop loop;
	protected RanchState state;
	protected Renderer renderer;
	protected Command command;
	protected BoardLayer assets;
	/**
	 * Filled by drawDialogFull with twelve values: outer edges and size in 0 to 5, inner area
	 * edges and size in 6 to 11.
	 */
	protected int[] dialogBounds;
	protected Pointer pointer;
	protected Pointer display;
	protected Pointer screen;
	protected GraphicsPool graphicsPool;
	protected GameLoop sceneManager;
	protected GameLoop host;
	protected UiManager input;

	protected BaseScreen(int id){
		super(id);
	}

	public static String formatYen(long value){
		return formatNumber("円", value, true);
	}

	public static String formatValue(long value, String label){
		return formatNumber(label, value, true);
	}

	public static String formatNumberText(String text, int value){
		return StringUtil.format(LocaleUtil.translate(text), String.valueOf(value));
	}

	public static String formatAmount(String label, long value){
		return formatNumber(label, value, true);
	}

	// カンマ区切りなしでフォーマット
	public static String formatCurrencyPlain(long value, String label){
		return formatNumber(label, value, false);
	}
	
	/**
	 * Dollar mode is config.values[17] == 1. The labels "万円"/"万", "円" and "\\" get special forms.
	 * Overseas without dollar mode, the first two fall through to the plain number-plus-label form
	 * at the end.
	 */
	public static String formatNumber(String label, long value, boolean useComma){
		RanchState state = RanchState.getInstance();
		boolean isDollar = (state.config.values[17] == 1);

		if (label.equals("万円") || label.equals("万")){
			if (isDollar){
				// The last digit becomes one decimal place: 1234 gives "$123.4k".
				long cents = value % 10;
				long dollars = value / 10;
				return "$" + (useComma ? groupDigits(dollars) : dollars) + "." + cents + "k";
			}else if(!LocaleUtil.isOverseas()){
				// Scaled up by ten instead: 1234 gives "¥12,340k".
				String s = useComma ? groupDigits(value * 10) : String.valueOf(value * 10);
				return "¥" + s + "k";
			}
		}else if (label.equals("円")){
			if (isDollar){
				// Divided by 100 with the remainder dropped: 150099 gives "$1,500".
				long dollars = value / 100;
				return "$" + (useComma ? groupDigits(dollars) : dollars);
			}else if(!LocaleUtil.isOverseas()){
				String s = useComma ? groupDigits(value) : String.valueOf(value);
				return "¥" + s;
			}
		}else if (label.equals("\\")){
			if (isDollar){
				long dollars = value / 100;
				return "$" + (useComma ? groupDigits(dollars) : dollars);
			}else if(!LocaleUtil.isOverseas()){
				String s = useComma ? groupDigits(value) : String.valueOf(value);
				return "¥" + s;
			}else{
				String s = useComma ? groupDigits(value) : String.valueOf(value);
				return "\\" + s;
			}
		}

		// Any other label follows the number. In dollar mode the value is divided by 100 first, so
		// 2500 with label "pt" gives "25pt".
		if (isDollar){
			long dollars = value / 100;
			return (useComma ? groupDigits(dollars) : dollars) + label;
		}else{
			String s = useComma ? groupDigits(value) : String.valueOf(value);
			return s + label;
		}
	}
	// 3桁区切り文字列を生成（Java SE の NumberFormat 未使用版）
	private static String groupDigits(long value){
		boolean negative = value < 0;
		long absValue = Math.abs(value);
		String s = String.valueOf(absValue);
		StringBuilder sb = new StringBuilder();
		
		int len = s.length();
		int count = 0;
		// Digits are taken right to left, with a comma before every third one: 1234567 gives
		// "1,234,567" and -1234 gives "-1,234".
		for (int i = len - 1; i >= 0; i--){
			if (count > 0 && count % 3 == 0){
				sb.insert(0, ',');
			}
			sb.insert(0, s.charAt(i));
			count++;
		}

		if (negative){
			sb.insert(0, '-');
		}
		return sb.toString();
	}
	public static String localize(String text){
		return LocaleUtil.translate(text);
	}

	public static String prefixAmount(String text, long value){
		// Ignores the currency setting and always groups the digits.
		return groupDigits(value) + text;
	}

	protected static String padText(int i, int width){
		return StringUtil.pad(String.valueOf(i), width, ' ');
	}

	public static String formatTextWith(String text, String label){
		return StringUtil.format(LocaleUtil.translate(text), label);
	}

	public static TextStyle style(String s){
		return TextStyle.parse(s);
	}

	protected static boolean isFlagSet(int s){
		// True when bit 0x80 is set.
		return (s & 0x80) != 0;
	}

	public static int offsetTop(int y){
		// Net shift of -16; offsetLeft's shift is +4.
		return y - 17 + 1;
	}

	public static int offsetLeft(int x){
		return x + 3 + 1;
	}

	public static int packShorts(int a, int b){
		// Keeps the low 16 bits of b and ORs in a, which is meant to carry the upper key bits.
		// Example: packShorts(0x150000, 5) gives 0x150005.
		return ((short)b & 0xffff) | a;
	}

	protected static boolean isUnlocked(){
		return LocaleUtil.isOverseas();
	}

	protected static boolean isPremium(){
		return LocaleUtil.isVariant();
	}

/****************************************/

	@Override
	public int getParam(int index, int offset){
		// Only the upper 16 bits of index matter; the low bits and offset are ignored. Unlisted
		// keys return 0. Example: 0x90003 reads config.values[3].
		int i = 0;

		// the upper 16 bits select the parameter
		switch (~0xffff & index){
			case 0x60000:
				i = state.options.values[77];
				break;
			
			case 0x70000:
				i = state.options.values[11];
				break;

			case 0x80000:
				i = state.options.values[64];
				break;

			case 0x90000:
				i = state.config.values[3];
				break;
	
			case 0xA0000:
				i = state.config.values[4];
				break;

			case 0xB0000:
				i = state.config.values[17];
				break;

			case 0xC0000:
				i = state.config.values[16];
				break;

			case 0x100000:
				i = state.options.values[70];
				break;
			}

		return i;
	}

	@Override
	public void paint(Graphics g)
	{
		// Wraps to 0 at Integer.MAX_VALUE. drawDialogFull uses it to animate the arrows.
		tick = ((tick + 1) % Integer.MAX_VALUE);
	}

	@Override
	public boolean init() throws IOException{

		app = IApplication.getInstance();
		state = RanchState.getInstance();
		ui = UiManager.getInstance();
		loop = GameLoop.getInstance();
		renderer = ViewScene.panel;
		assets = ViewScene.board;
		// All three names refer to one Pointer. In the same way, sceneManager and host alias loop
		// below, and input aliases ui.
		pointer = display = screen = new Pointer();
		graphicsPool = new GraphicsPool();
		sceneManager = host = loop;
		input = ui;
		selectedIndex = -1;

		// Runs after ui is fetched, so every screen starts with cleared UI input state.
		ui.reset();

		EffectManager.getInstance().removeAllFor(renderer);

		return true;
	}

	protected final boolean runCommand(String cmd)
	{
		// Unlike runCommandWith, the new Command is not kept in the command field.
		return allowsCommand(Command.create(cmd));
	}

	protected final boolean runCommandWith(String param, String target)
	{
		command = Command.createWith(param, target);
		return allowsCommand(command);
	}

	public boolean allowsCommand(Action aCommand)
	{
		// A command is a window: it opens over this screen.
		loop.pushScene(null, (Command)aCommand);
		return true;
	}

	protected final int[] drawDialog(Graphics g, int aWidth, int aHeight, String aTitle, int aHorizontalMargin, int aVerticalOffset, int anExtraHeight)
	{
		// Defaults: flag 4 (inner frame), page 0 and total -1, so no page number is added to the
		// title.
		return drawDialogEx(g, aWidth, aHeight, aTitle, aHorizontalMargin, aVerticalOffset, anExtraHeight, 4, 0, -1);
	}

	protected final int[] drawDialogEx(Graphics g, int aWidth, int aHeight, String aTitle, int aHorizontalMargin, int aVerticalOffset, int anExtraHeight, int aFlags, int aPage, int total)
	{
		return drawDialogFull(g, aWidth, aHeight, aTitle, aHorizontalMargin, aVerticalOffset, anExtraHeight, aFlags, aPage, total, false);
	}

	protected final int[] drawDialogFull(Graphics g, int aWidth, int aHeight, String aTitle, int aHorizontalMargin, int aVerticalOffset, int anExtraHeight, int aFlags, int aPage, int total, boolean aDrawIconFrame)
	{
		// Allocated once per screen and reused, so each call overwrites the array the previous
		// call returned.
		if (dialogBounds == null){
			dialogBounds = new int[12];
		}

		// Example: title "Items", page 0 and total 3 gives "Items 1/3".
		String pageText = (total > 0) ? (aTitle + " " + (aPage + 1) + "/" + total) : aTitle;

		if (total > 1){
			// More than one page forces both arrow bits on.
			aFlags |= 3;
		}

		try {
			// Example: width 200, height 100, margin 8, offset 10, extra 4 gives outer 20..220 by
			// 86..170, size 201x85, and inner 28..212 by 96..166, size 185x71.
			dialogBounds[0]     = (120 - aHeight / 2) + 15 + 1;
			dialogBounds[3]    = 120 - aWidth / 2;
			dialogBounds[1]   = dialogBounds[3] + aWidth;
			dialogBounds[2]  = ((dialogBounds[0] + aHeight) - 1) - 16 + 1;

			dialogBounds[4]    = ((dialogBounds[1] - dialogBounds[3]) + 1);
			dialogBounds[5]   = ((dialogBounds[2] - dialogBounds[0]) + 1);

			dialogBounds[9]   = (dialogBounds[3] + aHorizontalMargin);
			dialogBounds[7]   = (dialogBounds[1] - aHorizontalMargin);

			dialogBounds[6]     = (dialogBounds[0] + aVerticalOffset);
			dialogBounds[8]   = (dialogBounds[2] - anExtraHeight);

			dialogBounds[10] =   ((dialogBounds[7] - dialogBounds[9]) + 1);
			dialogBounds[11] = ((dialogBounds[8] - dialogBounds[6]) + 1);

			// タイトルバーとテキスト描画
			state.drawWindow(g, aWidth + 3, aHeight, 0, pageText);

			// Arrows appear only while this screen is current and flag 8 is absent.
			if (RanchState.isCurrent(this) && !Bits.has(aFlags, 8)){
				Effect sprite = null;
				if (aDrawIconFrame){
					sprite = Effect.of(4);
				}

				// tick % 20 / 5 steps through 0 to 3 every five ticks, nudging each arrow outward
				// by up to 3 pixels.
				if (Bits.has(aFlags, 1)){
					// 左矢印
					Renderer.drawImage(g, 1, 120 - aWidth / 2 + 15 - tick % 20 / 5,           (240 - aHeight) / 2 + 8, state.imageSet.values[5], 3, 16, sprite);
				}

				if (Bits.has(aFlags, 2)){
					// 右矢印
					Renderer.drawImage(g, 1, aWidth / 2 + 120 - 15 + tick % 20 / 5 - 5,           (240 - aHeight) / 2 + 8, state.imageSet.values[5], 1, 18, sprite);
				}
			}

			// 装飾フレーム
			if (Bits.has(aFlags, 4)){
				state.drawFrame(g, dialogBounds[9], dialogBounds[6], dialogBounds[7], dialogBounds[8]);
			}
		}catch (Exception e){
			// If the themed drawing throws, a white box with a black outline is drawn from the
			// same bounds instead, plus the inner rectangle when flag 4 is set.
			g.setColor(255, 255, 255);
			g.fillRect(dialogBounds[3], dialogBounds[0], dialogBounds[4], dialogBounds[5]);	
			g.setColor(0, 0, 0);
			g.drawRect(dialogBounds[3], dialogBounds[0], dialogBounds[4], dialogBounds[5]);

			if (Bits.has(aFlags, 4)){
				g.drawRect(dialogBounds[9], dialogBounds[6], dialogBounds[10], dialogBounds[11]);
			}
		}

		return dialogBounds;
	}

/****************************************/

	@Override
	public void setParam(int p, int v)
	{
		SoundMixer soundMixer = SoundMixer.getInstance();

		// Keys mirror getParam: the upper 16 bits pick the setting and v is the new value.
		switch (~0xffff & p)
		{
			case 0x10000:
				// v is a bit position, so v = 2 sets mask 4.
				ui.setMask(1 << v);
				break;

			case 0x60000:
				state.options.values[77] = v;
				// Both screens are refreshed and the loop invalidated so the change shows at once.
				ui.setFlag(v == 1);
				state.primaryScreen.refresh();
				state.secondaryScreen.refresh();
				loop.invalidate();
				break;

			case 0x70000:
				state.options.values[11] = v;
				break;

			case 0x80000:
				state.options.values[64] = v;
				break;

			case 0x90000:
				// Audio is touched only when the level changes. Volume is level times 51, so 5
				// gives 255, and 0 also mutes the channel.
				if (state.config.values[3] != v)
				{
					state.config.values[3] = v;
					soundMixer.setVolume(0, state.config.values[3] * 51);
					soundMixer.setMuted(0, state.config.values[3] == 0);
					soundMixer.apply();
				}
				break;

			case 0xA0000:
				if (state.config.values[4] != v)
				{
					state.config.values[4] = v;
					soundMixer.setVolume(1, state.config.values[4] * 51);
					soundMixer.setMuted(1, state.config.values[4] == 0);
					soundMixer.apply();
					// The sound plays after the change is applied, so it is heard at the new
					// level.
					soundMixer.play(state.soundSet.ids[8]);
				}
				break;

			case 0xB0000:
				state.config.values[17] = v;
				// cached values depend on the currency setting
				if (loop.indexOf(state.primaryScreen) != -1){
					// These are reset to -1 so they no longer hold the values drawn under the old
					// currency setting.
					state.primaryScreen.drawnYear = -1;
					state.primaryScreen.drawnMonth = -1;
					state.primaryScreen.drawnTime = -1;
					state.primaryScreen.drawnMoney = -1L;
					state.primaryScreen.drawnSeason = -1;
					loop.invalidate();
				}
				break;

		case 0x100000:
			state.options.values[70] = v;
			break;

		case 0x150000:
			// v is unpacked into a horse list index and its running style.
			Racehorse horse = (Racehorse)state.horses.elementAt(Bits.unpack((short)v)[0]);
			// The short cast keeps only the low 16 bits of v, and Bits.unpack is called again for
			// the second part.
			horse.style = Bits.unpack((short)v)[1];
			break;
		}
	}

/****************************************/

	@Override
	public boolean process() throws IOException, InterruptedException
	{
		// Wraps to 0 at Integer.MAX_VALUE, like tick.
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;

		return true;
	}

	protected final boolean selectItem(int index)
	{
		selectedIndex = index;
		// The index is stored before finish runs, so whatever finish triggers can read the choice.
		return finish();
	}

	protected final boolean runCommandWithMode(String param, String mode)
	{
		// Like runCommandWith, this keeps the new Command in the command field before opening it.
		command = Command.createWithMode(param, mode);
		return allowsCommand(command);
	}

	@Override
	public boolean release(){
		// Matches the cleanup in init, so no effects tied to the renderer outlive this screen.
		EffectManager.getInstance().removeAllFor(renderer);

		return true;
	}

	public final void showSoftKeys(int first, int second)
	{
		// first and second are indexes into RanchState.softKeyLabels.
		showMessages(RanchState.softKeyLabels[first], RanchState.softKeyLabels[second]);
	}

	protected final boolean isCurrentScreen()
	{
		return RanchState.isCurrent(this);
	}
}
