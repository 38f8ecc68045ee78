import java.util.Random;
import javax.microedition.lcdui.game.Sprite;

public final class BombScreen extends BaseGameCanvas
{
	/**
	 * Indexes both anchorIndices and buttons, so it must stay below the length of each.
	 * anchorIndices starts with one entry, so only 0 is valid until that array is replaced.
	 */
	private int activeIndex;
	private Random random;

	private int spriteCount;
	/**
	 * updateNeighbors reads tileSprites[index0 + 2*columns] with no upper bound check whenever
	 * index0 is at least columns, so callers must keep that index below spriteCount.
	 */
	private int columns;

	private int frameCount;
	private int blankFrame;

	/**
	 * Holds -1, which no cell index equals, so until it is replaced every cell counts as a
	 * non-anchor cell.
	 */
	private int[] anchorIndices = {-1};
	
	private int animStep;
	/**
	 * updateNeighbors never changes animStep; callers advance it. Each step moves a tile down by
	 * height / animSteps using integer division, and the finishing step moves it back by the whole
	 * height. The height should therefore be a multiple of animSteps: height 16 with animSteps 4
	 * moves 4 px per step and ends exactly at the start.
	 */
	private int animSteps;
	
	private boolean bombFlag;
	
	/**
	 * Eighteen slots, all null at first. buttons[activeIndex] must be filled before a finishing
	 * step reaches setFrame(1).
	 */
	private Sprite[] buttons = {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};
	 
	/**
	 * Moves the tiles above five neighbouring cells of the given index down by one animation step.
	 * Once the animation is complete, the cells get the frame of the tile above them or a random one.
	 */
	private void updateNeighbors(int index0)
	{
		// cell at index0, tile above it at 5 * columns
		if ((index0 - 5*columns) >= 0 && (tileSprites[index0 - 5*columns].getFrame() != blankFrame) && (tileSprites[index0].getFrame() != blankFrame))
		{
			findSlotX(index0);
			// The anchor cell keeps its frame, whatever bombFlag is: its tile above does not fall,
			// and on the finishing step the else branch marks the button instead.
			if (index0 != anchorIndices[activeIndex])
			{
				if (animStep < animSteps)
					tileSprites[index0 - 5*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					// The tile above snaps back to its own slot and the cell below takes its
					// frame, so the fall shows as a one-row frame shift rather than as moved
					// sprites.
					tileSprites[index0 - 5*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0].setFrame(tileSprites[index0 - 5*columns].getFrame());
				}
			}

			if (index0 != anchorIndices[activeIndex])
			{
				for (int i=spriteCount; i< spriteCount; i+=5*columns)
				{
					if ((index0 - (i + 5*columns) >= 0) && (tileSprites[index0 - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 - i].setFrame(tileSprites[index0 - (i + 5*columns)].getFrame());
						}
					}
					else
					{
						if (animStep >= animSteps)
						{
							// The remainder lies between -(frameCount-1) and frameCount-1, so abs
							// gives 0 to frameCount-1, and frameCount must not be 0. With
							// frameCount 6, -13 % 6 = -1 gives frame 1. Frame 0 comes from only
							// one remainder, so it is about half as likely as each other frame.
							int feedback = Math.abs(random.nextInt() % frameCount);
							if (((index0 - i) >= 0)&&((index0-i)<spriteCount))
								if (tileSprites[index0-i].getFrame() != blankFrame)
									tileSprites[index0-i].setFrame(feedback);
						}
					}
				}
			}	
			else
			{
				if (animStep >= animSteps)
				{
					buttons[activeIndex].setFrame(1);
					bombFlag=false;	
				}	
			}
		} 
		else
		{
			// When there is no tile above and bombFlag is set, the cell keeps its frame and the
			// button is marked instead. The flag is spent on the first such cell, so later such
			// cells in the same call get random frames.
			if (animStep >= animSteps )
			{
				int feedback = Math.abs(random.nextInt() % frameCount);
				if ((index0 >= 0)&&(index0<spriteCount))
					if (tileSprites[index0].getFrame() != blankFrame)
					{
						findSlotX(index0);
						if (bombFlag)
						{
							buttons[activeIndex].setFrame(1);
							bombFlag = false;	
						}
						else	
							tileSprites[index0].setFrame(feedback);
					}
			}
		}

		// cell at index0 + 2 * columns, tile above it at 3 * columns
		if ((index0 + 2*columns - 3*columns) >= 0 && (tileSprites[index0 + 2*columns - 3*columns].getFrame() != blankFrame) && (tileSprites[index0 + 2*columns].getFrame() != blankFrame))
		{
			findSlotX(index0 + 2*columns);
			// Once bombFlag is cleared, the tile above the anchor cell also falls, but the column
			// walk below still skips the anchor cell.
			if (!bombFlag || (index0 + 2*columns) != anchorIndices[activeIndex])
			{
				if (animStep < animSteps)
					tileSprites[index0 + 2*columns - 3*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 + 2*columns - 3*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 + 2*columns].setFrame(tileSprites[index0 + 2*columns - 3*columns].getFrame());
				}
			}

			if ((index0 + 2*columns) != anchorIndices[activeIndex])
			{
				// Walks up the column in strides of 5 * columns. With columns 6, spriteCount 78
				// and index0 60, cell 72 takes from 54, then cell 54 takes from 24. Cell 24 has
				// nothing above it, so it gets a random frame on the finishing step.
				for (int i=3*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 + 2*columns - (i + 5*columns) >= 0) && (tileSprites[index0 + 2*columns - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 + 2*columns - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 + 2*columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 + 2*columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 + 2*columns - i].setFrame(tileSprites[index0 + 2*columns - (i + 5*columns)].getFrame());
						}
					}
					else
					{
						if (animStep >= animSteps )
						{
							int feedback = Math.abs(random.nextInt() % frameCount);
							if (((index0 + 2*columns - i) >= 0)&&((index0 + 2*columns - i)<spriteCount))
								if (tileSprites[index0 + 2*columns - i].getFrame() != blankFrame)
									tileSprites[index0 + 2*columns - i].setFrame(feedback);
						}
					}
				}
			}	
			else
			{
				if (animStep >= animSteps)
				{
					buttons[activeIndex].setFrame(1);
					bombFlag=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps )
			{
				int randomFeedback = Math.abs(random.nextInt() % frameCount);

				if ((index0 + 2*columns) < spriteCount)
				{
					if (tileSprites[index0 + 2*columns].getFrame() != blankFrame)
					{
						findSlotX(index0 + 2*columns);
						if (bombFlag)
						{
							buttons[activeIndex].setFrame(1);
							bombFlag = false;	
						}
						else	
							tileSprites[index0 + 2*columns].setFrame(randomFeedback);
					}
				}
			}
		}

		// cell at index0 + columns, tile above it at 4 * columns
		if ((index0 + columns - 4*columns) >= 0 && (tileSprites[index0 + columns - 4*columns].getFrame() != blankFrame) && (tileSprites[index0 + columns].getFrame() != blankFrame))
		{
			findSlotX(index0 + columns);
			if ( !bombFlag || (index0 + columns) != anchorIndices[activeIndex] )
			{
				if (animStep < animSteps)
					tileSprites[index0 + columns - 4*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 + columns - 4*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 + columns].setFrame(tileSprites[index0 + columns - 4*columns].getFrame());
				}
			}

			if ((index0 + columns) != anchorIndices[activeIndex])
			{
				for (int i=4*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 + columns - (i + 5*columns) >= 0) && (tileSprites[index0 + columns - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 + columns - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 + columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 + columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 + columns - i].setFrame(tileSprites[index0 + columns - (i + 5*columns)].getFrame());
						}
					}
					else if (animStep >= animSteps )
					{
						int feedback = Math.abs(random.nextInt() % frameCount);
						if (((index0 + columns - i) >= 0) && (tileSprites[index0 + columns - i].getFrame() != blankFrame))
							tileSprites[index0 + columns - i].setFrame(feedback);
					}
				}
			}
			else
			{
				if (animStep >= animSteps)
				{
					buttons[activeIndex].setFrame(1);
					bombFlag=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps)
			{
				int feedback = Math.abs(random.nextInt() % frameCount);
				if ((index0 + columns) < spriteCount)
				{	
					if (tileSprites[index0 + columns].getFrame() != blankFrame)
					{	
						findSlotX(index0 + columns);
						if (bombFlag)
						{
							buttons[activeIndex].setFrame(1);
							bombFlag = false;	
						}
						else
							tileSprites[index0 + columns].setFrame(feedback);
					}
				}	
			}
		}

		// cell at index0 - columns, tile above it at blankFrame * columns
		if ((index0 - columns - blankFrame*columns) >= 0 && (tileSprites[index0 - columns - blankFrame*columns].getFrame() != blankFrame) && (tileSprites[index0 - columns].getFrame() != blankFrame))
		{
			findSlotX(index0 - columns);
			if ( !bombFlag || (index0 - columns) != anchorIndices[activeIndex] )
			{
				if (animStep < animSteps)
					tileSprites[index0 - columns - blankFrame*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 - columns - blankFrame*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 - columns].setFrame(tileSprites[index0 - columns - blankFrame*columns].getFrame());
				}
			}

			if ((index0 - columns) != anchorIndices[activeIndex])
			{
				for (int i=blankFrame*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 - columns - (i + 5*columns) >= 0) && (tileSprites[index0 - columns - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 - columns - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 - columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 - columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 - columns - i].setFrame(tileSprites[index0 - columns - (i + 5*columns)].getFrame());
						}
					}
					else if (animStep >= animSteps )
					{
						int feedback = Math.abs(random.nextInt() % frameCount);
						if (((index0 - columns - i) >= 0) && (tileSprites[index0 - columns - i].getFrame() != blankFrame))
							tileSprites[index0 - columns - i].setFrame(feedback);
					}
				}
			}
			else
			{
				if (animStep >= animSteps)
				{
					buttons[activeIndex].setFrame(1);
					bombFlag=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps )
			{
				int feedback = Math.abs(random.nextInt() % frameCount);
				if ((index0 - columns) >= 0)
				{
					if (tileSprites[index0 - columns].getFrame() != blankFrame)
					{
						findSlotX(index0 - columns);
						if (bombFlag)
						{
							buttons[activeIndex].setFrame(1);
							bombFlag = false;	
						}
						else		
							tileSprites[index0 - columns].setFrame(feedback);
					}
				}
			}
		}

		// cell at index0 - 2 * columns, tile above it at 7 * columns
		if ((index0 - 2*columns - 7*columns) >= 0 && (tileSprites[index0 - 2*columns - 7*columns].getFrame() != blankFrame) && (tileSprites[index0 - 2*columns].getFrame() != blankFrame))
		{
			findSlotX(index0 - 2*columns);
			if ( !bombFlag || (index0 - 2*columns) != anchorIndices[activeIndex] )
			{
				if (animStep < animSteps)
					tileSprites[index0 - 2*columns - 7*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 - 2*columns - 7*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 - 2*columns].setFrame(tileSprites[index0 - 2*columns - 7*columns].getFrame());
				}
			}

			if ((index0 - 2*columns) != anchorIndices[activeIndex])
			{
				for (int i=7*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 - 2*columns - (i + 5*columns) >= 0) && (tileSprites[index0 - 2*columns - i].getFrame() != blankFrame) && (tileSprites[index0 - 2*columns - (i + 5*columns)].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 - 2*columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 - 2*columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 - 2*columns - i].setFrame(tileSprites[index0 - 2*columns - (i + 5*columns)].getFrame());
						}
					}
					else if (animStep >= animSteps )
					{
						int feedback = Math.abs(random.nextInt() % frameCount);
						if (((index0 - 2*columns - i) >= 0) && (tileSprites[index0 - 2*columns - i].getFrame() != blankFrame))
							tileSprites[index0 - 2*columns - i].setFrame(feedback);
					}
				}
			}
			else
			{
				if (animStep >= animSteps)
				{
					buttons[activeIndex].setFrame(1);
					bombFlag=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps )
			{
				int feedback = Math.abs(random.nextInt() % frameCount);
				if ((index0 - 2*columns) >= 0)
				{
					if (tileSprites[index0 - 2*columns].getFrame() != blankFrame)
					{
						findSlotX(index0 - 2*columns);
						if (bombFlag)
						{
							buttons[activeIndex].setFrame(1);
							bombFlag = false;	
						}
						else		
							tileSprites[index0 - 2*columns].setFrame(feedback);
					}
				}
			}
		}
	}

	
}
