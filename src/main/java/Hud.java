/**
 * This class draw all HUD
 */
class Hud {
	protected SceneCanvas canvas;
	/**
	 * One image per unit of blood, 107 in all, placed one pixel apart from x 18. setBlood shows a
	 * prefix of them.
	 */
	private int[] bloodCells = new int[107];
	private int messageSprite;
	private int panelSprite;
	private int hintSprite;
	public int whiteNumberBank;
	private int greenNumberBank;
	private int hintBank;
	private int messageMarkBank;
	private int[] scoreDigits = new int[8];			
	private int[] counterDigits = new int[2];			

	/** Create a HUD */ 
	public Hud(SceneCanvas canvas) {
		this.canvas = canvas;
		
		String [] whiteNumberPaths = new String[10];
		String [] greenNumberPaths = new String[10];		
        String [] hintPaths = new String[7];
        String [] messageMarkPaths = new String[4];
		// Frame i of each number bank is the image for digit i, so setScore and setEnemyCount pass
		// digits straight in as frame indexes. The same loop also fills the shorter hint (7) and
		// message (4) path arrays.
		for(int i = 0; i < 10; i++) {
			whiteNumberPaths[i] = "/Interface/numw" + i +".png";
			greenNumberPaths[i] = "/Interface/numg" + i +".png";     
			
			if(i < 7) {
				hintPaths[i] = "/Interface/Hint" + i +".png";					
			}
			
			if(i < 4) {
				messageMarkPaths[i] = "/Interface/MsgMark" + i +".png";					
			}						
		}	
		whiteNumberBank = canvas.addAnimation(whiteNumberPaths);
		greenNumberBank = canvas.addAnimation(greenNumberPaths);
		hintBank = canvas.addAnimation(hintPaths);
		messageMarkBank = canvas.addAnimation(messageMarkPaths);		

		// upper panel
		panelSprite = canvas.addImage(0, 0, "/Interface/Topanel.png");

		// message
		messageSprite = canvas.addSprite(
			(canvas.getScreenWidth() - 72) / 2, (canvas.getScreenHeight() - 12) / 2,
			messageMarkBank, 0
		);  
		
		// score				
		for(int i = 0; i < 8; i++) {
			scoreDigits[i] = canvas.addSprite(36 + i * 6, 7, 
				whiteNumberBank, 0);					
		}
		
		// Enemy Counter		
		for(int i = 0; i < 2; i++) {
		  counterDigits[i] = canvas.addSprite(106 + i * 8, 10, 
			   greenNumberBank, 0);							  
		}

		// hint
		hintSprite = canvas.addSprite(38, 18, hintBank, 0);	
		
		// draw blood
		for(int i = 0; i < bloodCells.length; i++) {
		   bloodCells[i] = canvas.addImage( 18 + i, 26, "/Interface/blood.png");
		}
	}

	/** Draw the blood */ 
	public void setBlood(int bloodQuantity) {
		// Shows cells 0 to bloodQuantity-1: a quantity of 0 or less hides them all, and 107 or
		// more shows them all.
		for(int i = 0; i < bloodCells.length; i++) {
		  if(i < bloodQuantity) {
		  	canvas.setImageVisible(bloodCells[i], true);
		  } else {
			canvas.setImageVisible(bloodCells[i], false);
		  }   
		}		
	}
	
	/**
	 * Set HUD panel visibility
	 * @param isVisible Whether is visible
	 */
	public void setPanelVisible(boolean isVisible) {
		canvas.setImageVisible(panelSprite, isVisible);
	}
	
	/**
	 * Set hint image visibility
	 * @param code The hint image code
	 * @param isVisible Whether is visible
	 */
	public void showHint(int code, boolean isVisible) {
		// code selects one of the seven hint frames.
		canvas.setSpriteFrame(hintSprite, code);
		canvas.setSpriteVisible(hintSprite, isVisible);
	}	
	
	/**
	 * Set score to hud 
	 * @param score The score
	 */
	public void setScore(int score) {
		// Shows the score in eight digit sprites, where index 7-k holds the digit at 10^k. Sprites
		// with no nonzero digit at or above their place are hidden, so 305 shows only indexes 5 to
		// 7, and a score of 0 hides every sprite, the units digit included. Digit frames stay
		// within 0 to 9 only for scores below 100000000.
		int residue = score;
		int divisor = 0;
		for(int k = 7; k > -1 ; k--) {
			if(k != 0) {
				divisor = 1;
				for (int i = 1; i <= k; i++) {
					divisor *= 10;
				}
				int number = residue / divisor;
				residue -= number * divisor;
				canvas.setSpriteFrame(scoreDigits[7-k], number);	
				if ( ( score / divisor ) > 0 ) {
				  canvas.setSpriteVisible(scoreDigits[7 - k], true);
				} else {
				  canvas.setSpriteVisible(scoreDigits[7 - k], false);	
				}  
			} else {
				divisor = 1;
				int number = residue;
				canvas.setSpriteFrame(scoreDigits[7-k], number);		
				if ( ( score / divisor ) > 0 ) {
				  canvas.setSpriteVisible(scoreDigits[7 - k], true);
				} else {
				  canvas.setSpriteVisible(scoreDigits[7 - k], false);	
				}  
			} 
		} 
	}	
	
	/**
	 * Set the enemy counter
	 * @param count The counter value
	 */
	public void setEnemyCount(int count) {
		
		// Uses the same scheme with two digits: 7 shows only the units sprite, 42 shows both and 0
		// hides both. A count of 100 or more pushes the tens frame past 9.
		int residue = count;
		int divisor = 0;
		for(int k = 1; k > -1 ; k--) {
			if(k != 0) {
				divisor = 1;
				for (int i = 1; i <= k; i++) {
					divisor *= 10;
				}
				int number = residue / divisor;
				residue -= number * divisor;
				canvas.setSpriteFrame(counterDigits[1-k], number);	
				if ( ( count / divisor ) > 0 ) {
				  canvas.setSpriteVisible(counterDigits[1 - k],true);
				} else {
				  canvas.setSpriteVisible(counterDigits[1 - k], false);	
				}  
			} else {
				divisor = 1;
				int number = residue;
				canvas.setSpriteFrame(counterDigits[1-k], number);		
				if ( ( count / divisor ) > 0 ) {
				  canvas.setSpriteVisible(counterDigits[1 - k], true);
				} else {
				  canvas.setSpriteVisible(counterDigits[1 - k], false);	
				}  
			} 
		}
	}

	/**
	 * Set message image visibility 
	 * @param code The message image code 
	 * @param isVisible if it's visible
	 */
	public void showMessage(int code, boolean isVisible) {
		canvas.setSpriteFrame(messageSprite, code);
		// The sprite is recentred after the frame change, so each message frame is centred by its
		// own size rather than the constructor's fixed 72 by 12.
		canvas.moveSprite(messageSprite, 
			(canvas.getScreenWidth() - canvas.getSpriteWidth(messageSprite)) / 2,
			(canvas.getScreenHeight() - canvas.getSpriteHeight(messageSprite)) / 2
		);
		canvas.setSpriteVisible(messageSprite, isVisible);
	}			
}
