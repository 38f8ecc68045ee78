import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BombScreen extends BaseGameCanvas {

	private Image effectImage;

	// 基础对象
	private Random random; // 随机数对象

	int frameCounter = 0; // 计数

	// 标志位
	private boolean finished2; // 通关标志

	private int blinkCounter;

	/**
	 * Each value is indexed the same as buttons, so it must hold no more entries than buttons
	 * (18).
	 */
	private int anchorIndices[] = { -1 }; // 数组索引存放

	// 资源管理
	private Sprite cursorSprite2;

	private Sprite[] effectSprites = new Sprite[4];

	/** 1. 找第一个被标记就定位 */
	private void locateFirstSlot(int cell) {
		comboZ = anchorIndices.length - 1;
		// Defaults to the last index. Of several unused matching buttons, the last one wins.
		// bombFlag is only set here, never cleared.
		for (int k = 0; k < anchorIndices.length; ++k)
			if (cell == anchorIndices[k]) // 被标记
				if (buttons[k].getFrame() == 0) { // 还没用过（正常）
					comboZ = k; // 用它
					bombFlag = true;
				}
	}

	/** 2. 找第二个被标记就定位 */
	private void locateSecondSlot(int cell) {
		comboCount = anchorIndices.length - 1;
		for (int k = 0; k < anchorIndices.length; ++k)
			if (cell == anchorIndices[k]) // 被标记
				if (buttons[k].getFrame() == 0) { // 还没用过（正常）
					comboCount = k; // 用它
					bombFlag = true;
				}
	}

	/** 3. 找第三个被标记就定位 */
	private void locateThirdSlot(int cell) {
		chainCount = anchorIndices.length - 1;
		for (int k = 0; k < anchorIndices.length; ++k)
			if (cell == anchorIndices[k]) // 被标记
				if (buttons[k].getFrame() == 0) { // 还没用过（正常）
					chainCount = k; // 用它
					bombFlag = true;
				}
	}

	// 全局
	private Sprite[] buttons = new Sprite[] { null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null,
			null, null };

	private int slotX;
	private int comboZ;
	private int comboCount;
	private int chainCount;
	private int blankFrame;
	private int frameCount;
	private int spriteCount;
	private int columns; // 列
	private int cursor; // 光标格子号
	private int pendingIndex; // 下一次替换索引
	private int anchor0;
	private int anchor1; // 当前锁定格子位置
	private int anchor2; // 当前锁定格子位置
	private int anchor3; // 当前锁定格子位置

	private int animStep;
	private int animSteps;
	int busy;

	private int bonusTimer; // 第一次选中的格子
	private int bonusFlag; // 第二次选中的格子

	private int dropCount; // 第一个格子的帧
	private int dropLimit; // 第二个格子的帧

	private int mode;
	private int stepCount; // 交换动画步数
	private int counter;
	private int alarmFired; // 提示窗口已触发
	private int bottomRow; // 最下一排索引
	private int levelVariant;

	private int bonusStep;
	int cursorFrameCount; // 帧率控制

	private int explosionTimer;
	private int actionType;
	int bombsLeft;
	private boolean bombFlag;
	private boolean actionRunning;
	private boolean actionPending;
	private boolean boardSettled; // 可以消除
	private boolean flagInputLocked; // 玩家按键

	private boolean flagLevelClear;
	private boolean doubleMatch;
	private boolean flagTimerActive;
	private boolean flagGiftReady;
	private boolean flagGiftCollected;
	private boolean edgeMatch;
	private boolean bonusSweep;
	private boolean flagBombPlaced;
	private boolean flagChainRunning;
	private boolean flagDropping;
	private boolean diagonalMatchA;
	private boolean diagonalMatchB;
	private boolean columnMatch;
	private boolean flagSoundOn;
	private boolean flagVibrateOn;
	private boolean flagBonusAvailable;

	public final void updateFrame() {
		// Nothing updates while counter is not positive or a popup or hint is open.
		if (counter > 0 && !popupOpen && !hintActive) {
			/*************************** 消除 ***************************/
			if (super.drawStage == 0) { // Enable drawing - 允许绘制
				resumeEffect();

				super.drawStage = 1;
			}

			blinkCounter = 0;
			for (int x = columns; x < columns - spriteCount; ++x) {
				if (tileSprites[x].getFrame() == 10) { // 更新计数器
					++blinkCounter;
				}
			}

			for (int x = 0; x < effectSprites.length; ++x) {
				if (effectSprites[x] != null && !hintUsed[x]) {
					// Advancing all four at once assumes all four sprites exist once any one does.
					if (frameCounter > 1) { // 帧率
						effectSprites[0].nextFrame();
						effectSprites[1].nextFrame();
						effectSprites[2].nextFrame();
						effectSprites[3].nextFrame();
						frameCounter = 0; // 重置
					}

					// The 8 px offset centres the effect on its target.
					effectSprites[x].setPosition(targetSprites[x].getX() - 8,
							targetSprites[x].getY() - 8); // 保证居中
				}
			}

			getGraphics();

			/*************************** 成绩 ***************************/
			if (bestScore < score) { // 新纪录了
				bestScore = score;
			}

			/*************************** 玩家操作 ***************************/
			if (flagInputLocked) { // 玩家按键
				if (tileSprites[cursor].getFrame() == 10) {
					cursorSprite2.setVisible(false);
					// 0 or 1 with about even odds: a hint marker or a miss marker.
					int a = Math.abs(random.nextInt() % 2);
					actionType = 6;
					armCell(cursor);
					if (a == 0) {
						dropColumn(cursor);

						bonusStep = 10;
						hintMarker.setPosition(tileSprites[cursor].getX(),
								tileSprites[cursor].getY());
						hintMarker.setVisible(true);
					} else {
						dropColumn(cursor);

						missMarker.setPosition(tileSprites[cursor].getX(),
								tileSprites[cursor].getY());
						missMarker.setVisible(true);
						pendingIndex = 0;
					}
					flagInputLocked = false; // （解锁）
				} else if (actionPending) {
					cursorSprite2.setVisible(false); // 选中框隐藏

					if (actionType > 0 && actionPending) {
						// Every action type records the cursor cell as the place it acts on.
						int v = actionType;
						if (v > 0) {
							if (v == 1) {
								explosionTimer = cursor;
								flagLevelClear = true;
								flagChainRunning = true;
							} else if (v == 2) {
								explosionTimer = cursor;
								flagVibrateOn = true;
							} else if (v == 3) {
								explosionTimer = cursor;
								columnMatch = true;
							} else if (v == 4) {
								explosionTimer = cursor;
								columnMatch = true;
								flagTimerActive = true;
							} else if (v == 5) {
								explosionTimer = cursor;
								flagVibrateOn = true;
								flagTimerActive = true;
							} else if (v == 6) {
								explosionTimer = cursor;
							} else if (v == 7) {
								explosionTimer = cursor;
							}

							System.out.println(v + "============== bvalue ");
							animStep = 0;

							busy = 0;
							armCell(explosionTimer);

							actionRunning = true; // 播放
						}
						actionPending = false; // 关闭
					}
					flagInputLocked = false; // （解锁）
				} else if (mode == 0 && !actionPending) { // （模式一（选择））
					findSlotX(cursor);
					// When bombFlag is set, the tap is consumed and the flag cleared without
					// selecting.
					if (bombFlag == false) { // 命令格跳过
						bonusTimer = cursor; // 保存点击的位置A
						dropCount = tileSprites[bonusTimer].getFrame();

						// Only frames 0 to 4 get a selection sprite, cut from a two-frame strip.
						// For example, frame 3 loads "/tile13.png". If loading fails, the old
						// sprite is kept and mode still moves to 1.
						if (dropCount < 5) {
							tileSprites[bonusTimer].setVisible(false); // 被替换已隐藏
							System.out.println("key fire" + bonusTimer);
						}

						try {
							Image im = null;
							if (dropCount < 5) {
								im = Image.createImage("/tile1" + dropCount
										+ ".png"); // 切割
								cursorSprite2 = new Sprite(im, im.getWidth() / 2,
										im.getHeight());
								cursorSprite2.setPosition(
										tileSprites[bonusTimer].getX(),
										tileSprites[bonusTimer].getY());
								cursorSprite2.setVisible(true);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						mode = 1; // 进入模式二
					} else {
						bombFlag = false; // 关
					}

					flagInputLocked = false; // （解锁）
				} else if (mode == 1 && !actionPending) { // （模式二（交换））

					tileSprites[bonusTimer].setVisible(true); // 显示A
					cursorSprite2.setVisible(false); // 重置

					findSlotX(cursor); // 保存点击的位置B
					// 越界或点到标记格就退出模式
					if (cursor < 0 || cursor >= spriteCount || bombFlag) {
						mode = 0;
						bonusTimer = 0;
						bombFlag = false;
					} else if (cursor == bonusTimer + columns ||
							cursor == bonusTimer - columns ||
							cursor == bonusTimer + 1 ||
							cursor == bonusTimer - 1) {
						animStep = 0;
						bonusFlag = cursor;
						dropLimit = tileSprites[bonusFlag].getFrame();
						mode = 2; // 切换
					} else if (!(cursor == bonusTimer + columns ||
							cursor == bonusTimer - columns ||
							cursor == bonusTimer + 1 ||
							cursor == bonusTimer - 1)) {
						mode = 0;
						bonusTimer = 0;
					}

					flagInputLocked = false; // （解锁）
				}
			}
			// 选中框动画
			if (mode == 1 && cursorFrameCount > 1) {
				cursorSprite2.nextFrame();
				cursorFrameCount = 0;
			}

			/*************************** （模式三（移动）） ***************************/
			if (mode == 2) {
				// The swap animation moves both tiles a quarter tile toward each other per frame.
				// With a width of 20 that is 5 px for four frames, 20 px in total.
				if (stepCount < 4) { // （第一步）
					if (bonusTimer == bonusFlag + 1) {
						tileSprites[bonusTimer].move(-tileSprites[0].getWidth() / 4, 0);
						tileSprites[bonusFlag].move(tileSprites[0].getWidth() / 4, 0);
					} else if (bonusTimer == bonusFlag - 1) {
						tileSprites[bonusTimer].move(tileSprites[0].getWidth() / 4, 0);
						tileSprites[bonusFlag].move(-tileSprites[0].getWidth() / 4, 0);
					} else if (bonusTimer == bonusFlag + columns) {
						tileSprites[bonusTimer].move(0, -tileSprites[0]
								.getHeight() / 4);
						tileSprites[bonusFlag].move(0,
								tileSprites[0].getHeight() / 4);
					} else if (bonusTimer == bonusFlag - columns) {
						tileSprites[bonusTimer].move(0,
								tileSprites[0].getHeight() / 4);
						tileSprites[bonusFlag].move(0,
								-tileSprites[0].getHeight() / 4);
					}
					stepCount++;
				} // 动画播放

				// This step moves both sprites back a full tile and swaps their frames instead.
				// The sprites end at their original positions and only the pictures are exchanged.
				if (stepCount == 4) { // （第二步）
					if (bonusTimer == bonusFlag + 1) {
						tileSprites[bonusTimer].move(tileSprites[0].getWidth(), 0);
						tileSprites[bonusFlag].move(-tileSprites[0].getWidth(), 0);
					} else if (bonusTimer == bonusFlag - 1) {
						tileSprites[bonusTimer].move(-tileSprites[0].getWidth(), 0);
						tileSprites[bonusFlag].move(tileSprites[0].getWidth(), 0);
					} else if (bonusTimer == bonusFlag + columns) {
						tileSprites[bonusTimer].move(0, tileSprites[0].getHeight());
						tileSprites[bonusFlag].move(0, -tileSprites[0].getHeight());
					} else if (bonusTimer == bonusFlag - columns) {
						tileSprites[bonusTimer].move(0, -tileSprites[0].getHeight());
						tileSprites[bonusFlag].move(0, tileSprites[0].getHeight());
					}
					tileSprites[bonusTimer].setFrame(dropLimit); // 交换
					tileSprites[bonusFlag].setFrame(dropCount);

					// Both swapped cells are checked only when no match was pending at the end of
					// the last frame.
					if (boardSettled) { // 可以消除
						checkCell(bonusTimer); // 消除判断
					}

					if (boardSettled) { // 可以消除
						checkCell(bonusFlag); // 消除判断
					}

					stepCount++;
				}

				if (stepCount >= 5) { // （第三步）

					// No match flag was set by either checked cell, so the swap is undone.
					if (!(flagLevelClear || doubleMatch || flagTimerActive ||
							flagGiftReady || flagGiftCollected || edgeMatch ||
							bonusSweep || flagChainRunning || flagDropping ||
							diagonalMatchA || diagonalMatchB || columnMatch ||
							flagSoundOn || flagVibrateOn || flagBonusAvailable)) { // 无效

						tileSprites[bonusTimer].setFrame(dropCount); // 还原
						tileSprites[bonusFlag].setFrame(dropLimit);

						// Jumping animStep past animSteps lets the ++ below reach the reset block
						// in this same frame.
						animStep = animSteps + 1; // 跳过
					}

					resolveMatches(explosionTimer);

					animStep++;

					if (animStep >= animSteps + 1) { // 所有标志清零

						flagLevelClear = false;
						doubleMatch = false;
						flagTimerActive = false;
						flagGiftReady = false;
						flagGiftCollected = false;
						edgeMatch = false;
						bonusSweep = false;
						flagBombPlaced = false;
						flagChainRunning = false;
						flagDropping = false;
						diagonalMatchA = false;
						diagonalMatchB = false;
						columnMatch = false;
						flagSoundOn = false;
						flagVibrateOn = false;
						flagBonusAvailable = false;

						detectLanguages();

						stepCount = 0; // 恢复初始
						bonusTimer = 0;
						bonusFlag = 0;

						mode = 0;
					}
				}
			}

			// Actions run only while missCount > 0. Each finished action uses one.
			if (actionRunning && missCount > 0) {
				// Type 6 drops once and type 7 drops twice, then both end at once. Types 2 and 3
				// drop only during their first three animation steps.
				if (actionType == 6 || actionType == 7) {
					if (actionType == 6) {
						dropColumn(explosionTimer);
					}
					if (actionType == 7) {
						dropColumn(explosionTimer);
						dropColumn(explosionTimer);
					}
					animStep = animSteps + 1;
				} else {
					if ((actionType == 2 || actionType == 3) && animStep < 3) {
						dropColumn(explosionTimer);
					}
					resolveMatches(explosionTimer);
				}

				animStep++;

				if (animStep >= animSteps + 1) { // 所有标志清零
					flagLevelClear = false;
					doubleMatch = false;
					flagTimerActive = false;
					flagGiftReady = false;
					flagGiftCollected = false;
					edgeMatch = false;
					bonusSweep = false;
					flagBombPlaced = false;
					flagChainRunning = false;
					flagDropping = false;
					diagonalMatchA = false;
					diagonalMatchB = false;
					columnMatch = false;
					flagSoundOn = false;
					flagVibrateOn = false;
					flagBonusAvailable = false;

					detectLanguages();

					stepCount = 0; // 恢复初始
					bonusTimer = 0;
					bonusFlag = 0;

					mode = 0;

					actionRunning = false;
					actionPending = false;

					actionType = 0;

					missCount = missCount - 1;
				}

			}

			/*************************** 提示系统 ***************************/
			if (counter > 0 && stepCount <= 0 && !finished2) {
				// 先找出所有已存在的标记位置
				for (int y = spriteCount - 1; y > 0; y--) {
					for (int u = 5; u < 9; u++) {
						// 检查是否已有标记
						if (tileSprites[y].getFrame() == u && !hintUsed[u - 5]) {
							if (u == 5) {
								anchor0 = y;
								findSlotX(anchor0);
								if (anchor0 == anchorIndices[slotX])
									buttons[slotX].setFrame(1);
								targetSprites[0].setPosition(tileSprites[anchor0].getX(), tileSprites[anchor0].getY());
							} else if (u == 6) {
								anchor1 = y;
								findSlotX(anchor1);
								if (anchor1 == anchorIndices[slotX])
									buttons[slotX].setFrame(1);
								targetSprites[1].setPosition(tileSprites[anchor1].getX(), tileSprites[anchor1].getY());
							} else if (u == 7) {
								anchor2 = y;
								findSlotX(anchor2);
								if (anchor2 == anchorIndices[slotX])
									buttons[slotX].setFrame(1);
								targetSprites[2].setPosition(tileSprites[anchor2].getX(), tileSprites[anchor2].getY());
							} else if (u == 8) {
								anchor3 = y;
								findSlotX(anchor3);
								if (anchor3 == anchorIndices[slotX])
									buttons[slotX].setFrame(1);
								targetSprites[3].setPosition(tileSprites[anchor3].getX(), tileSprites[anchor3].getY());
							}

							// When y > bottomRow, the || stops before y + columns is read. The
							// marker counts as done on that row or when the cell below is blank.
							if (y > bottomRow || tileSprites[y + columns].getFrame() == blankFrame)
								hintUsed[u - 5] = true;
						} else if (tileSprites[y].getFrame() == u && hintUsed[u - 5]) {
							tileSprites[y].setFrame(Math.abs(random.nextInt()
									% frameCount));
						}
					}

					// Frame 12 is only recorded here. The drop and miss marker happen below in the
					// same frame.
					if (tileSprites[y].getFrame() == 12) {
						if (y > bottomRow || tileSprites[y + columns].getFrame() == blankFrame)
							pendingIndex = y;
					}

					if (tileSprites[y].getFrame() == 11 && y > bottomRow) {
						hintMarker.setImage(effectImage, effectImage.getWidth(),
								effectImage.getHeight());
						dropColumn(y);
						bonusStep = 10;
						hintMarker.setPosition(tileSprites[y].getX(),
								tileSprites[y].getY());
						hintMarker.setVisible(true);
					}

					if (tileSprites[y].getFrame() == 10) {
						// alarmFired lets the popup open once. This needs hints left and a level
						// below 6.
						if (alarmFired == 0 && !finished2 && hintCount > 0 && currentLevel < 6) {
							popupOpen = true; // 打开提示窗口
							alarmFired = 1; // 标记已触发
						}
					}
				}
				// 给还没标记的位置分配标记
				if (tileSprites[anchor0].getFrame() != 5 && !hintUsed[0] && anchor0 > 0) {
					tileSprites[anchor0].setFrame(5);
				}

				if (tileSprites[anchor3].getFrame() != 8 && !hintUsed[3]) {
					tileSprites[anchor3].setFrame(8);
				}

				if (tileSprites[anchor2].getFrame() != 7 && !hintUsed[2]) {
					tileSprites[anchor2].setFrame(7);
				}

				if (tileSprites[anchor1].getFrame() != 6 && !hintUsed[1]) {
					tileSprites[anchor1].setFrame(6);
				}

				// 第二轮：修复可能多余的标记
				for (int y = spriteCount - 1; y > 0; y--) {
					if (tileSprites[y].getFrame() == 5 &&
							!(y == anchor0)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % frameCount));
					} else if (tileSprites[y].getFrame() == 6 &&
							!(y == anchor1)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % frameCount));
					} else if (tileSprites[y].getFrame() == 7 &&
							!(y == anchor2)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % frameCount));
					} else if (tileSprites[y].getFrame() == 8 &&
							!(y == anchor3)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % frameCount));
					}
				}
			}

			// 延迟逻辑
			if (pendingIndex > 0) {
				dropColumn(pendingIndex);

				missMarker.setPosition(tileSprites[pendingIndex].getX(),
						tileSprites[pendingIndex].getY());
				missMarker.setVisible(true);

				pendingIndex = 0;
			}

			// ===== 通关 =====
			if (finished2) {
				// sleep blocks this update for the delay. The level moves on only if the game was
				// not paused or ended meanwhile.
				if (currentLevel < 12) {
					sleep(3500);

					if (!paused && !finished) {
						counter = 0;
						currentLevel++;
						levelVariant = 0;
						stopMusic();

						setupLevel();
					}
				} else {
					// Past the last level, the next level stays at 12 and the game switches to
					// state 9.
					sleep(2500);

					if (!paused && !finished) {
						counter = 0;
						unlockedLevel = 12;
						updateBoard();
						updateScore();
						updateSprites();

						stopEffect();
						stopMusic();

						currentLevel++;
						menuIndex = 2;
						gameState = 9;
						repaint();
					}
				}
			}

			// 关卡结束
			if (hintUsed[0] && hintUsed[1] && hintUsed[2] && hintUsed[3] &&
					!finished2) {
				starCount = 0;
				for (int i = 0; i < targetSprites.length; i++) {
					if (finished2)
						break;

					// starCount is reset on any target outside its limits. Only a run of in-limit
					// targets that reaches the end of the array is compared with bombsLeft.
					if (targetSprites[i].getX() <= targetMaxX[i] &&
							targetSprites[i].getY() <= targetMaxY[i]) {
						starCount++;
					} else {
						starCount = 0;
					}
				}
				// A clear gives full stars. The 2000 bonus is paid only the first time the next
				// level unlocks.
				if (starCount >= bombsLeft) {
					finished2 = true;
					// currentLevel is 1-based here and must be at least 1.
					levelStars[currentLevel - 1] = 5; // 满星

					if (unlockedLevel < currentLevel + 1) {
						unlockedLevel = currentLevel + 1;

						score += 2000;
					}
					popupOpen = false;
				}
			}

			// 已完成的目标所在格下落
			if (hintUsed[0] || hintUsed[1] || hintUsed[2] || hintUsed[3] &&
					!finished2) {
				if (hintUsed[0] && anchor0 > 0) { // 只处理第一个找到的标记
					dropColumn(anchor0);
					anchor0 = 0;
				} else if (hintUsed[1] && anchor1 > 0) {
					dropColumn(anchor1);
					anchor1 = 0;
				} else if (hintUsed[2] && anchor2 > 0) {
					dropColumn(anchor2);
					anchor2 = 0;
				} else if (hintUsed[3] && anchor3 > 0) {
					dropColumn(anchor3);
					anchor3 = 0;
				}
			}

			if (counter > 0 && stepCount <= 0 && !finished2 && !actionPending &&
					!actionRunning) {
				if (boardSettled) { // 可以消除
					// Every cell is checked. A match found is resolved at once, before later cells
					// are checked.
					for (int u = 0; u < spriteCount; u++) { // 消除判断
						checkCell(u);
						// 发现可消除时立即处理
						if (flagLevelClear || doubleMatch || flagTimerActive ||
								flagGiftReady || flagGiftCollected || edgeMatch ||
								bonusSweep || flagChainRunning || flagDropping ||
								diagonalMatchA || diagonalMatchB || columnMatch ||
								flagSoundOn || flagVibrateOn || flagBonusAvailable) {
							animStep = animSteps;
							resolveMatches(explosionTimer);
							detectLanguages();
						}
					}
				}
			}

			// ===== 只有没有待处理的消除标志时才可以继续检测 =====
			if (flagLevelClear || doubleMatch || flagTimerActive ||
					flagGiftReady || flagGiftCollected || edgeMatch ||
					bonusSweep || flagChainRunning || flagDropping ||
					diagonalMatchA || diagonalMatchB || columnMatch ||
					flagSoundOn || flagVibrateOn || flagBonusAvailable) {
				boardSettled = false;
			} else {
				boardSettled = true;
			}

			// 星级结算
			if (hintCount <= 0) {
				starCount = 0;
				for (int i = 0; i < targetSprites.length; i++) {
					if (targetSprites[i].getX() <= targetMaxX[i] &&
							targetSprites[i].getY() <= targetMaxY[i]) {
						starCount++;
					}
				}

				if (levelStars[currentLevel - 1] < starCount) { // 显示成绩
					levelStars[currentLevel - 1] = starCount;
				}

				// currentLevel > 2 keeps currentLevel - 3 in range. The next level unlocks when
				// the two previous levels have 5 stars and this one has at least 3.
				if (currentLevel > 2 && currentLevel != 12 &&
						levelStars[currentLevel - 3] == 5 &&
						levelStars[currentLevel - 2] == 5 &&
						levelStars[currentLevel - 1] >= 3 &&
						unlockedLevel < currentLevel + 1) { // 所需星级
					unlockedLevel = currentLevel + 1;

					score += 2000; // 奖励积分
				}
				repaint();

				sleep(3500);

				if (!paused && !finished) {
					counter = 0;

					if (currentLevel > 2 && currentLevel != 12 &&
							levelStars[currentLevel - 3] == 5 &&
							levelStars[currentLevel - 2] == 5 &&
							levelStars[currentLevel - 1] >= 3 &&
							unlockedLevel < currentLevel + 1) { // 所需星级
						counter = 0;
						currentLevel++;
					}

					stopMusic();
					setupLevel();
				}
			}
		}
	}

	/** 从‘cell’格子往上全部下掉 */
	private void dropColumn(int cell) {
		findSlotX(cell);
		if (cell == anchorIndices[slotX]) {
			buttons[slotX].setFrame(1);
			buttons[slotX].setVisible(false);
		}
		// Walks upward one row at a time, from cell to the top row. For example, with columns = 6
		// and cell = 14 it visits 14, 8, 2. Each cell reads the cell above before that cell is
		// overwritten, so the order must stay bottom to top.
		for (int c = cell; c >= 0; c -= columns) {
			// 上面还有格子，且上面格子不是空
			if (c - columns >= 0) {
				if (tileSprites[c - columns].getFrame() != blankFrame) {
					tileSprites[c].setFrame(tileSprites[c - columns].getFrame()); // 正常放置图片
					// Markers 5 to 8 move down with their tile, so the anchors follow them.
					if (tileSprites[c - columns].getFrame() == 5) {
						anchor0 = c;
					}
					if (tileSprites[c - columns].getFrame() == 6) {
						anchor1 = c;
					}
					if (tileSprites[c - columns].getFrame() == 7) {
						anchor2 = c;
					}
					if (tileSprites[c - columns].getFrame() == 8) {
						anchor3 = c;
					}
				} // 上面格子是空 -> 随机填充
				else {
					// Math.abs of the remainder gives 0 to frameCount - 1. frameCount must be
					// above 0. Blank cells are left blank.
					int nv = Math.abs(random.nextInt() % frameCount);
					if (c >= 0 &&
							tileSprites[c].getFrame() != blankFrame) {
						tileSprites[c].setFrame(nv);
					}
				}
			} // 上面已经是顶 -> 随机填充
			else {
				int nv = Math.abs(random.nextInt() % frameCount);
				if (c >= 0 &&
						tileSprites[c].getFrame() != blankFrame) {
					tileSprites[c].setFrame(nv);
				}
			}
		}
	}

}
