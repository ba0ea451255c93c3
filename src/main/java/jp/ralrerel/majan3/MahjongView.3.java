package jp.ralrerel.majan3;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private int colorIndex;
	private int rank;
	private boolean rollback;
	private ImageSprite actionImage;
	private GameCanvas canvas2;
	private int action;
	private int action0;
	private boolean ai;
	private boolean hora;
	private boolean allowKan;
	private boolean allowed;
	private boolean soundOn;
	private int uiHit;
	private int currentMenuId;
	private int hitPhase;
	private boolean skip;
	private int helpPage;
	private byte difficulty;
	private int promptTimer;
	private int loadTimer;
	private boolean canUndo;
	private ImageSprite downImage;
	private int animX;
	private int animY;
	private int cursorTimer;

	private int screenState = -10341;

	private int[] countBuffer = new int[6];
	private int[] discardCounts;
	private int fontHeight;
	private boolean[] playerFlags;

	// タッチ領域（ボタン）情報
	private boolean[] buttonEnabled;
	private int[] buttonX2;
	private int[] buttonY2;
	private int[] buttonW;
	private int[] buttonH;
	private int[] buttonId;
	private int helpPageCount;

	private void drawHelp() {
		drawBoardCell(0, 0, 240, 240, Color.rgb(0, 0, 0));
		resetAll();

		drawAt(40, 17, Color.rgb(255, 255, 0), 0);
		drawAt(200, 17, Color.rgb(255, 255, 0), 1);

		drawCenteredLabel("遊び方" + helpPage + "/" + helpPageCount, 12, Color.rgb(255, 255, 255));

		String dispStr3 = "";

		// Only pages 1 to 8 have text; any other page draws just the header.
		switch (helpPage) {
		case 1:
			dispStr3 += ("モバイル3人打ち麻雀は、萬子の2\u301c8を用いない3人打ちの麻雀で、スタンダードな部類の3人打ちの麻雀です。\n\n");

			dispStr3 += "■この麻雀でのルール\n";

			dispStr3 += "●喰い断、後付、自摸平和ありです。\n";

			dispStr3 += "●25000点持ちの30000点返しです。\n";

			dispStr3 += "●ドラは表示牌の次牌です。\n";

			dispStr3 += "●裏ドラあり、槓ドラあり、槓裏なしです リーチかけなくても和了り画面で裏ドラは表示されますが、のりません。\n";
			break;
		case 2:
			dispStr3 += "●東場は親不聴は親流れ、南場は連荘です。\n";

			dispStr3 += "●二翻縛り、九種九牌、流し満貫、十三不塔、八連荘、責任払いはなし、大車輪、\u767c無し緑一色はありです。\n";

			dispStr3 += "●三連刻、四連刻はなしです。\n";

			dispStr3 += "●形式聴牌あり、振聴リーチ可能です。\n";

			dispStr3 += "●四暗刻単騎、国士無双13面、九連宝灯9面待ち、大四喜はダブル役満です。\n";

			dispStr3 += "●喰い替え可能、リーチの一発は鳴かれた時点でなくなります。\n";
			break;
		case 3:
			dispStr3 += "●場のリーチ棒は、リーチをかけて和了った場合のみもらえます。ただし、半荘最終局の場合は、かけなくてももらえます。\n";

			dispStr3 += "●西入はなしです。\n";

			dispStr3 += "●ダブロンはなし、近い方のあがりになります。\n";
			break;
		case 4:
			dispStr3 += "■3人打ち麻雀特有のルール\n";

			dispStr3 += "●萬子の2\u301c8はありません。\n";

			dispStr3 += "●北は単独1枚で場にさらすことが出来、さらにドラになります。場にさらした時は嶺上牌から1枚ツモります。\n";

			dispStr3 += "●この時、嶺上牌であがると、嶺上開花になります。\n";

			dispStr3 += "●北は通常の手持ち牌として用いることも可能ですが、その場合はドラになりません。\n";

			dispStr3 += "●北をさらしたときに、その北で手持ちの北に組み合わせて(チャカンのように)あがることは出来ません。\n";
			break;
		case 5:
			dispStr3 += "●リーチ後に北をツモったときに、その北をさらすことが可能です。\n";

			dispStr3 += "●ポン、チー、ミンカン時には北をさらすことはできません（ミンカンで北を引いた場合を含む）。\n";

			dispStr3 += "●西がドラ表示牌となった場合は手持ちの北もドラとなり、さらに場にさらした北のドラは2倍になります。\n";

			dispStr3 += "●点数は、親がツモった場合は子は半分ずつ、子がツモった場合は親が子の倍になるように近似計算した点数を支払います。\n";

			dispStr3 += "●ノーテン罰符は場に2000点で計算されます。\n";
			break;
		case 6:
			dispStr3 += "●1萬がドラ表示牌の場合、ドラは9萬になります。\n";

			dispStr3 += "●チーはできません。\n";
			break;
		case 7:
			dispStr3 += "■CPUの強さと思考速度\n" + "タイトル画面で＃キーを押すことにより、CPUの強さと思考速度を調整可能です。\n\n";

			dispStr3 += "CPUの強さが「強」でもそこまで強くありませんが、もっと自分があがりたい場合は「弱」に設定してください。\n\n";

			dispStr3 += "ただし「弱」にした場合には、成績は残りません。\n\n";
			break;
		case 8:
			dispStr3 += "■麻雀シリーズついて\n" + "Lumoゲームでは、牌交換機能や券機能がある他にはあまりない麻雀ゲームを多く公開しています。\n\n";

			dispStr3 += "興味のある方は、ｱｸｾｽキーでアクセスしてください。\n\n";
			break;
		default:
			break;
		}

		drawTitleText(dispStr3, 36, 216);
	}

	private void drawScorePanel(int baseY) {
		drawBoardCell(83, baseY + 67, 74, 52, Color.rgb(0, 0, 0));

		// The tile row, remaining label and seat buttons are skipped in screen states 7, 32, 33,
		// 40 and 41.
		if (screenState != 7 && screenState != 32 && screenState != 33
				&& screenState != 40 && screenState != 41) {
			for (int i = 0; i < 5; i++) {
				if (i == 0) {
					drawTile(countBuffer[i], 88 + 13 * i,
							baseY + 85, 3, false,
							false);
				} else {
					// Slots are 13 px apart from x=88. Slot i shows countBuffer[i + 1] only when i
					// <= cursorTimer - 2, otherwise -1 is passed. With cursorTimer=3, only slot 1
					// is filled.
					drawTile(
							i > cursorTimer - 2 ? -1
									: countBuffer[i + 1],
							88 + 13 * i, baseY + 85, 3, false, false);
				}
			}

			drawRemainingLabel();

			drawSeatButton(0, false);
			drawSeatButton(1, false);
			drawSeatButton(2, false);
		}

		drawRoundLabel(
				88, baseY + 70);

		canvas2.drawImageRegion(actionImage, 88, baseY + 111, 22, 10, 23, 5);
		canvas2.drawImageRegion(actionImage, 124, baseY + 111, 22, 15, 23, 5);
		drawTextWithColor("" + animY, 114, baseY + 107, Color.rgb(255, 255, 255));
		drawTextWithColor("" + animX, 150, baseY + 107, Color.rgb(255, 255, 255));
	}

	// 座標に該当するボタンIDを返す（該当なしは -1）。wide 指定時は判定範囲を広げて再検索する
	private int hitTest(int x, int y, boolean wide) {
		// Buttons are only hit-tested while screenState equals hitPhase and buttonEnabled[0] is
		// set; otherwise every touch returns -1. Only the first currentMenuId entries are checked,
		// and on overlap the lowest index wins.
		if (screenState == hitPhase && buttonEnabled[0]) {
			for (int i = 0; i < currentMenuId; ++i) {
				// Tight pass: 4 px slack left and right, none above, 2 px below. A button at
				// x=100, w=20 accepts x from 96 to 124.
				if ((buttonX2[i] - 4 <= x && (buttonW[i] + buttonX2[i] + 4) >= x)
						&& (buttonY2[i] <= y && (buttonH[i] + buttonY2[i] + 2) >= y)) {
					return buttonId[i];
				}
			}

			// The wide pass runs only after the tight pass misses, so a direct hit on one button
			// is never taken by a neighbour's wider margin. Here the slack is 12 px on each side,
			// 4 px above and 6 px below; the same button accepts x from 88 to 132.
			if (wide) {
				for (int i = 0; i < currentMenuId; ++i) {
					if ((buttonX2[i] - 0xc <= x && (buttonW[i] + buttonX2[i] + 0xc) >= x)
							&& (buttonY2[i] - 0x4 <= y && (buttonH[i] + buttonY2[i] + 0x6) >= y)) {
						return buttonId[i];
					}
				}
			}
		}
		return -1;
	}

	private boolean handleTouch(int type, float touchX, float touchY, int index) {
		return false;
	}

}
