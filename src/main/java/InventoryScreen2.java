/*
 * Shows the player's 21 item slots as a grid, with HP and MP gauges above it and a description box
 * below, and lets keys move the selection, scroll the text, use an item or leave for the pause
 * menu. The constructor lays out both panels from the screen size and the frame image, and picks
 * the first slot with a positive count. paint and onKeyPressed then share the selected index,
 * where -1 means no slot holds anything. Using an item calls the player's useItemSlot, lowers that
 * slot's count and picks a new slot once it empties.
 */
import javax.microedition.lcdui.Graphics;

// screen that allows inventory management
final class InventoryScreen2 implements Screen, Combatant {
	
	// panel containing all the details
	protected FramedPanel infoPanel;

	// panel containing the item grid
	protected FramedPanel gridPanel;

	// message box
	protected ScrollableText messageBox;
	
	// number of columns in the grid
	protected int columns;

	// player's avatar
	protected Player2 player;
	
	// currently selected element
	protected int selected;

	/**
	 * Kept so key handling can change the game state or shut the game down.
	 */
	protected GameCore game;
	
	// constructor
	public InventoryScreen2(GameCore game) {
		this.game = game;
	
		// get the player's avatar object
		player = (Player2)game.getProperty("AVATAR");
	
		// create panel that holds the grid
		Rect panelRect = new Rect();
		// The grid panel is inset by one frame-image width on each side. It starts below the two
		// gauge rows (two font heights), plus 2 and 8 pixels of spacing and one frame-image
		// height.
		panelRect.x = GameSystem.getImage(90).getWidth();
		panelRect.y = GameSystem.getImage(90).getHeight() + (GameSystem.getFont(1).getHeight()*2) + 2 + 8; 
		panelRect.width = GameSystem.getScreenWidth() - (2 * GameSystem.getImage(90).getWidth());
		// The height runs down to three quarters of the screen, less the top offset and two
		// frame-image heights; the info panel below takes the remaining quarter.
		panelRect.height = (GameSystem.getScreenHeight()*3)/4 - panelRect.y - (2 * GameSystem.getImage(90).getHeight());
		gridPanel = new FramedPanel(panelRect, 90, 91, 92, false, 0);
		
		// create panel that holds the info box
		
		panelRect.x = GameSystem.getImage(90).getWidth();
		// The info panel starts two frame-image heights below the grid panel's bottom edge.
		panelRect.y = gridPanel.getBounds().y + gridPanel.getBounds().height + (2 * GameSystem.getImage(90).getHeight());
		panelRect.width = GameSystem.getScreenWidth() - (2 * GameSystem.getImage(90).getWidth());
		// For example, a 320-pixel screen and a 16-pixel frame image give 80 - 16 = 64 pixels.
		panelRect.height = (GameSystem.getScreenHeight()*1)/4 - GameSystem.getImage(90).getHeight();
		infoPanel = new FramedPanel(panelRect, 90, 91, 92, false, 0);
		
		// create message box
		messageBox = new ScrollableText(panelRect, 0xFFFFFF, 0xFF00FF, GameSystem.getFont(1));
		// This single space stays as the text when the loop below finds no item.
		messageBox.setText(" ");
	
		// calculate number of columns that fit screen
		columns = panelRect.width / GameSystem.getImage(40).getWidth();

		// -1 means no slot holds an item; paint and onKeyPressed both test for it.
		selected = -1;
		// Slots are scanned from 0 to 20 in order, so the lowest non-empty slot is preselected.
		for(int i = 0; i < 21; i++){
			if(player.itemCounts[i] > 0){
				// Each slot has a title in text table 258 and a description in table 257, both
				// indexed by slot number; a '^' in the description becomes a line break.
				selected = i;
				// set the message box text
				messageBox.setText(GameSystem.getTextLines(258)[selected] + "\n\n" + GameSystem.getTextLines(257)[selected].replace('^', '\n'));
				break;
			}
		}
	}
	
	// implementation of the screen interface
	public final void setOwner(GameCore owner) {}
	public final void onDestroy() {}
	public final void paint(Graphics g) {
	
		// clear the canvas
		g.setColor(0x000000);
		g.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
		
		// draw the HP & MP gauges.
		Font f = GameSystem.getFont(1);
		int paddingX = 5;
		int hpLabelWidth = f.stringWidth("HP ");
		int hpNumberWidth = f.stringWidth(String.valueOf(player.getCurrentHp())) + f.stringWidth("/") + f.stringWidth(String.valueOf(player.getMaxHp()));
		// The gauge gets the screen width left after the "HP " label, the current/max HP text and
		// 12 pixels. The MP row reuses this width, so both bars have the same length.
		int gaugeWidth = GameSystem.getScreenWidth() - (hpLabelWidth + hpNumberWidth + 10 + 2);
		int gaugeX = paddingX;
		int gaugeY = 0;
		int hpPercent, mpPercent;
		f.drawString(g, "HP ", gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		// Negative HP is clamped to 0 so the fill width is never negative; with 30 of 120 HP the
		// percent is 25, and a 100-pixel gauge fills 25 pixels.
		if((hpPercent = player.getCurrentHp() * 100 / player.getMaxHp()) < 0)
			hpPercent = 0;
		mpPercent = player.getCurrentMp() * 100 / player.getMaxMp();
		gaugeX += f.stringWidth("HP ");
		g.setColor(0x7A7A7A);
		// Each bar is drawn in four layers: a gray full-height background, a colored fill up to
		// the percentage, a quarter-height stripe across the fill near its middle, and a lighter
		// gray stripe over the unfilled rest.
		g.fillRect(gaugeX, gaugeY, gaugeWidth, f.getHeight());
		g.setColor(0xE00000);
		g.fillRect(gaugeX, gaugeY, hpPercent * gaugeWidth / 100, f.getHeight());
		g.setColor(0xF878E0);
		g.fillRect(gaugeX, gaugeY + f.getHeight() / 2 - 1, hpPercent * gaugeWidth / 100, f.getHeight() / 4);
		g.setColor(0xA0A0A0);
		g.fillRect(gaugeX + hpPercent * gaugeWidth / 100, gaugeY + f.getHeight() / 2 - 1, gaugeWidth - hpPercent * gaugeWidth / 100, f.getHeight() / 4);
		gaugeX += gaugeWidth + 2;
		f.drawString(g, String.valueOf(player.getCurrentHp()), gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		gaugeX += f.stringWidth(String.valueOf(player.getCurrentHp()));
		f.drawString(g, "/", gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		gaugeX += f.stringWidth("/");
		f.drawString(g, String.valueOf(player.getMaxHp()), gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		// Moves back to the left padding and down one font height plus 2 pixels for the MP row.
		gaugeX = paddingX;
		gaugeY += f.getHeight() + 2;
		f.drawString(g, "MP ", gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		gaugeX += f.stringWidth("MP ");
		g.setColor(0x7A7A7A);
		g.fillRect(gaugeX, gaugeY, gaugeWidth, f.getHeight());
		g.setColor(0x00D008);
		g.fillRect(gaugeX, gaugeY, mpPercent * gaugeWidth / 100, f.getHeight());
		g.setColor(0xD0F858);
		g.fillRect(gaugeX, gaugeY + f.getHeight() / 2 - 1, mpPercent * gaugeWidth / 100, f.getHeight() / 4);
		g.setColor(0xA0A0A0);
		g.fillRect(gaugeX + mpPercent * gaugeWidth / 100, gaugeY + f.getHeight() / 2 - 1, gaugeWidth - mpPercent * gaugeWidth / 100, f.getHeight() / 4);
		gaugeX += gaugeWidth + 2;
		f.drawString(g, String.valueOf(player.getCurrentMp()), gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		gaugeX += f.stringWidth(String.valueOf(player.getCurrentMp()));
		f.drawString(g, "/", gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		gaugeX += f.stringWidth("/");
		f.drawString(g, String.valueOf(player.getMaxMp()), gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);

		// draw the panels
		gridPanel.paint(g);
		infoPanel.paint(g);

		if(selected != -1){
			// paint the items themselves
			int rows = 21/columns;
			if(21%columns != 0) rows++;
			for(int row = 0; row < rows; row++)
				for(int col = 0; col < columns && (row*columns+col) < 21; col++){
					// Empty slots leave their cell blank but keep its position, so each slot
					// always sits in the same grid cell.
					if(player.itemCounts[row*columns + col] > 0){
						// Frame row*columns+col of image 40 is drawn, so each slot number picks
						// its own frame.
						GameSystem.getImage(40).draw(g, gridPanel.getBounds().x + col*GameSystem.getImage(40).getWidth(), gridPanel.getBounds().y + row*GameSystem.getImage(40).getHeight(), row*columns + col, Graphics.TOP | Graphics.LEFT);

						if(row*columns+col == selected){
							// draw box around the selected item
							g.setColor(0xFF2D1D);
							g.drawRect(gridPanel.getBounds().x + col*GameSystem.getImage(40).getWidth(), gridPanel.getBounds().y + row*GameSystem.getImage(40).getHeight(), GameSystem.getImage(40).getWidth(), GameSystem.getImage(40).getHeight());
							g.setColor(0x000000);
						}
						// draw counter
						String count;
						// A count of 999 is shown as a single glyph instead of digits, and the use
						// branch never decrements it.
						if(player.itemCounts[row*columns +col] == 999) count =  "}"; else count = String.valueOf(player.itemCounts[row*columns + col]);
						GameSystem.getFont(1).drawString(	g, count, 
															gridPanel.getBounds().x + col*GameSystem.getImage(40).getWidth() + (GameSystem.getImage(40).getWidth() - GameSystem.getFont(1).stringWidth(count)),
															gridPanel.getBounds().y + row*GameSystem.getImage(40).getHeight() + (GameSystem.getImage(40).getHeight() - GameSystem.getFont(1).getHeight()),
															Graphics.TOP | Graphics.LEFT);
					}
				}
		}else
			f.drawString(g, "INVENTORY EMPTY!", gridPanel.getBounds().x + gridPanel.getBounds().width/2,
				gridPanel.getBounds().y + gridPanel.getBounds().height/2,
				Graphics.VCENTER | Graphics.HCENTER);
		
		// draw message box
		messageBox.paint(g);
	}
	public final void update() {}
	public final boolean onKeyPressed(int key) {
		// enter pause screen
		if(key == 7){
			game.changeState("ss_PauseMenu");
			return true;
		}
		
		// navigate grid
		if(key == 2 || key == 3 || key == 11 || key == 13){
			// While no slot holds an item, navigation changes nothing, but the key is still
			// reported as handled.
			if(selected != -1) {
				if(key == 2 || key == 11){
					selected--;
					if(selected < 0) selected = 20;
					// This search skips empty slots and wraps from 0 to 20. It needs at least one
					// slot with a positive count before it can stop.
					while(player.itemCounts[selected] <= 0){
						selected--;
						if(selected < 0) selected = 20;
					}
					GameSystem.playSound(225, 1, true);
				}
				else if(key == 3 || key == 13){
					selected++;
					// The forward search wraps from 20 to 0; for example, from slot 20 with only
					// slot 3 filled, the selection lands on 3.
					if(selected >= 21) selected = 0;
					while(player.itemCounts[selected] <= 0){
						selected++;
						if(selected >= 21) selected = 0;
					}
					GameSystem.playSound(225, 1, true);
				}

				// set the message box text
				messageBox.setText(GameSystem.getTextLines(258)[selected] + "\n\n" + GameSystem.getTextLines(257)[selected].replace('^', '\n'));
				// The scroll is reset so the new description starts at its top.
				messageBox.resetScroll();
			}
			return true;
		}
		
		// scroll message
		if(key == 0 || key == 1 || key == 9 || key == 15){
			// The key code itself is passed on to scroll.
			messageBox.scroll(key);
			return true;
		}
		
		// use selected item
		if(key == 4 || key == 12) {
			// With nothing selected, the use key is consumed and does nothing.
			if(selected == -1) return true;
			
			// use the item
			if(!player.useItemSlot(selected)) return true;
			
			// decrement counter
			if(player.itemCounts[selected] != 999)
				player.itemCounts[selected]--;

			// using an item from a slot above 11 closes the screen
			if(selected > 11){
				// For slots 12 to 20 the screen ends right after the use, and no new slot is
				// picked.
				game.shutdown();
				return true;
			} else
			if(player.itemCounts[selected] <= 0){
				// set the new selected
				for(int i = 0; i < 21; i++)
					if(player.itemCounts[i] > 0){
						selected = i;
						break;
					}
				// If the search found nothing, selected still points at the emptied slot, whose
				// count is 0 or less, so this test detects an empty inventory.
				if(player.itemCounts[selected] <= 0){
					selected = -1;
					// clear text box
					messageBox.setText("");
					messageBox.resetScroll();
				} else {
					// set the message box text
					messageBox.setText(GameSystem.getTextLines(258)[selected] + "\n\n" + GameSystem.getTextLines(257)[selected].replace('^', '\n'));
					messageBox.resetScroll();
				}
			}
			return true;
		}
		// false marks keys that this screen does not handle.
		return false;
	}
	public final boolean onKeyReleased(int key) { return false; }
	public final void onShow() {}
	public final void onHide() {}
}
