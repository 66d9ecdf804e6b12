/*
 * Runs a game's title menu on a layer-based SceneCanvas. The constructor adds every image and text
 * layer once, and after that pages change only by toggling visibility and swapping images.
 * handleKey moves selectedIndex or sets page, then calls showScreen to show the layers for that
 * page, while drawMenu repositions the items and cursor from selectedIndex. The guide, credits and
 * rank pages share ten two-column text layers filled by showMessage, with ranks parsed from a
 * stored record. confirmSelection leaves the menu, either by handing a new state to GameManager
 * and releasing this screen's layers, or by quitting the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

//******************************************************************************
class MenuScreen { 
  private int         selectedIndex;  //選取選單的位置  
  /**
   * 2 shows the guide, 3 the credits text and 4 the top-five list; handleKey uses it to pick which
   * key table applies.
   */
  private int         page;  //選單頁面 0: 主選單頁面 , 1: 設定頁面
  /**
   * Set only by the main menu's first item just before confirmSelection, so that call changes game
   * state instead of quitting.
   */
  private boolean     confirmPending; 
  private boolean     redraw;
  private boolean     hasContinue;
  private long        startTime; 
  private long        lastTime; 
 
  //說明
  private int            help1Layer;  
  private int            help2Layer;  
  
  private String         rankText;
  private String[]       titles = { "Guide", "BombGrid", "TOP 5" };   
  private String[]       texts = { "   Key ->Move\n\n\n\n   Key ->Select", 
                                   "VERSION: 2.0 " +                                    
                                   "\n\nCOPYRIGHT BY " +                                  
                                   "\n\nExample Studio 2005(c)\n\nhttp://\n\nwww.studio.example"};  
       
  private int            titleLayer;
  /**
   * Ten text slots in two columns of five rows: even indexes at x 15, odd at x 95, row i/2 at y
   * 30+15*(i/2), so i=3 sits at (95,45).
   */
  private int            rankLayers[] = new int[10];
  private static final   int _RANK_NUMS = 5;
  private int            scores[] = new int[_RANK_NUMS];
  private String         names[] = new String[_RANK_NUMS];
  private int            backLayer; 
  private int            coverLayer;  
  private int            copyrightLayer;
  private int            menuLayers[] = new int[4];
  private int            cursorLayer; 
  private int            fontHeight = 13;
  private int            rightEdge;
  private int            menuX[] = {40,40,40,40,40};
  private int            menuY[] = {90,104,118,132,146};
  private int            cursorX;
  
  protected SceneCanvas  canvas;
  protected GameManager  game;         
  protected int          ownerId;

  //****************************************************************************  
  private void showScreen() {
    switch(page) {
      case 0: //主選單
      case 1: //設定頁面    
        // Clears and hides the title and text slots left over from a guide, credits or rank page.
        showMessage("", "", false);
        canvas.setImageVisible(help1Layer, false);
        canvas.setImageVisible(help2Layer, false);
        canvas.setImageVisible(coverLayer, true); 
        if(!hasContinue)
          canvas.setImageVisible(cursorLayer, true); 
        canvas.setImageVisible(copyrightLayer, true); 
        
        for(int i=0; i<4; i++) {
          // Item images are named by page and index, so settings item 2 loads /Menu/menu12.png.
          canvas.replaceImage(menuLayers[i], "/Menu/menu"+page+i+".png"); 
          canvas.setImageVisible(menuLayers[i], true); 
        }    
        // The sound item's image depends on game.soundOn, so it is swapped after the loop has
        // loaded the default one.
        if(page == 1 && !game.soundOn)
          canvas.replaceImage(menuLayers[0], "/Menu/menu20.png");
        
    	if(game.soundOn && page == 0)
          game.music.playTrack(0, 1);    
        break;
        
      case 2: //說明
      case 3: //製作群
        canvas.setImageVisible(coverLayer, false); 
        canvas.setImageVisible(copyrightLayer, false); 
        canvas.setImageVisible(cursorLayer, false); 
        for(int i=0; i<4; i++)
          canvas.setImageVisible(menuLayers[i], false);  
        if(page == 2) {          
          canvas.setImageVisible(help1Layer, true);
          canvas.setImageVisible(help2Layer, true);
        }
        // Pages 2 and 3 map to index 0 and 1, giving Guide with the key help and BombGrid with the
        // version lines.
        showMessage(titles[page-2], texts[page-2], true);
        break;      
      case 4:
        //排行榜
        loadRanks();
        canvas.setImageVisible(coverLayer, false); 
        canvas.setImageVisible(copyrightLayer, false); 
        canvas.setImageVisible(cursorLayer, false); 
        for(int i=0; i<4; i++)
          canvas.setImageVisible(menuLayers[i], false);                     
        showMessage(titles[page-2], rankText, true);
        break;
    }     
  } 
  
  //****************************************************************************
  public void showMessage(String title, String messageText, boolean visible) {
    String strs[] = new String[10];
    
    for(int i=0; i<10; i++)
      strs[i] = "";
    int line = 0;
    for(int idx=0; idx<messageText.length(); idx++) {
      if(messageText.charAt(idx) == '\n') {
        line++;
      } else {
        strs[line] = strs[line] + messageText.substring(idx, idx+1);
      }
    }
    int titleWidth = Font.getDefaultFont().stringWidth(title);
    canvas.setText(titleLayer, title);
    // Centers the title using the default font's width; a title wider than the screen gets a
    // negative x.
    canvas.moveText(titleLayer, (canvas.getScreenWidth()-titleWidth)/2, 2);
    canvas.setTextVisible(titleLayer, visible); 
    
    // Every slot is rewritten, so lines left by a longer earlier message are blanked.
    for(int i=0; i<strs.length; i++) {
      canvas.setText(rankLayers[i], strs[i]);
      canvas.setTextVisible(rankLayers[i], visible);
    }
  }
  
  //****************************************************************************
  public MenuScreen(SceneCanvas canvas, GameManager game) {
    this.game = game;
    this.canvas = canvas;
    this.canvas.setFrameDelay(100); //將 frame delay 時間調為 100     
    // Full-screen black rectangle behind all menu layers.
    backLayer = this.canvas.addFillRect(0, 0, this.canvas.getScreenWidth(), this.canvas.getScreenHeight(), 0, 0, 0);
    titleLayer = this.canvas.addText(30, 2, "");   
    this.canvas.setTextColor(titleLayer, 255, 255, 255);      
    for(int i=0; i<10; i++) {    
      rankLayers[i] = this.canvas.addText(15+(i%2)*80, 30+(i/2)*15, "");   
      this.canvas.setTextColor(rankLayers[i], 255, 255, 255);  
    }     
    coverLayer = this.canvas.addImage(0, 0, "/Menu/Cover.png");
    copyrightLayer = this.canvas.addImage(0, 152, "/Menu/copy_right.png");  
 
    cursorLayer = this.canvas.addImage(menuX[0]-15, menuY[0]-2, "/Menu/select_point.png");
 
    for(int i=0; i<4; i++)
      menuLayers[i] = this.canvas.addImage(menuX[i], menuY[i], "/Menu/menu0"+i+".png");
 
    help1Layer = this.canvas.addImage(12, 30, "/Menu/help1.png");
    help2Layer = this.canvas.addImage(12, 60, "/Menu/help2.png");
    // reset reads the width of menuLayers[0], so it must run after the item layers are added.
    reset();

    // confirmSelection passes this id to releaseOwner when the menu hands over to another state.
    ownerId = this.canvas.nextOwnerId();
    this.game.state = 0;
    this.game.transitionPending = true;     //set the transitionPending to true     
  }   
  
  //****************************************************************************
  public void reset() {
    selectedIndex = 0;
    page = 0;
    
    redraw = true;
    confirmPending = false;
    startTime = canvas.getTimeMillis();
    lastTime = startTime;
    rightEdge = canvas.getScreenWidth() - fontHeight;
    
    cursorX = menuX[0] + canvas.getImageWidth(menuLayers[0]);
    rankText = "";
  }

  //****************************************************************************
  /** Draws all menu items on the screen. */
  public void drawMenu() {
    lastTime = canvas.getTimeMillis();    
    // The selected item is shifted 2 px up and left, and the cursor goes 15 px left of it; index 2
    // puts the item at (38,116) and the cursor at (25,116).
    if(redraw) {   
      for(int i=0; i<4; i++) {
        if(i == selectedIndex)
          canvas.moveImage(menuLayers[i], menuX[i]-2, menuY[i]-2);
        else          
          canvas.moveImage(menuLayers[i], menuX[i], menuY[i]);
      } 
      canvas.moveImage(cursorLayer, menuX[selectedIndex]-15, menuY[selectedIndex]-2); 
    }
  }
  
  //****************************************************************************
  public void handleKey(int key) {
    // Pages 0 and 1 share wrapping up/down navigation over four items: up from 0 goes to 3, down
    // from 3 to 0.
    switch(page) {
      case 0:   //選單主頁    
    	switch(key) {
          case -1:
          case Canvas.UP:
          case Canvas.KEY_NUM2: //上捲
              selectedIndex = selectedIndex==0 ? 3 : selectedIndex-1;
              redraw = true;            
            break;
          case -2:
          case Canvas.DOWN:
          case Canvas.KEY_NUM8: //下捲
              selectedIndex = selectedIndex==3 ? 0 : selectedIndex+1;
              redraw = true;              
            break;
          case -5:
          case Canvas.FIRE:
          case Canvas.KEY_NUM5: //選取
            // Item 0 sets confirmPending so confirmSelection changes state, while item 3 calls it
            // without the flag, so the canvas quits.
            switch(selectedIndex) {
              case 0:
                confirmPending = true;
                confirmSelection();
                break;   
              case 1:
                page = 4; //排行榜頁面                  
                showScreen();
                break; 
              case 2: //OPTION
                page = 1; //設定頁面                  
                // The cursor starts on the top settings item whatever was selected on the main
                // page.
                selectedIndex = 0;
                showScreen();
                break; 
              case 3: //EXIT                
                confirmSelection();
                break;
            }            
            break;            
        }
        break;      
      case 1:   //設定頁面
    	switch(key) {
          case -1:
          case Canvas.UP:
          case Canvas.KEY_NUM2: //上捲
              selectedIndex = selectedIndex==0 ? 3 : selectedIndex-1;
              redraw = true;            
            break;
          case -2:
          case Canvas.DOWN:
          case Canvas.KEY_NUM8: //下捲
              selectedIndex = selectedIndex==3 ? 0 : selectedIndex+1;
              redraw = true;              
            break;
          // Besides the select keys, RIGHT and KEY_NUM6 also act on the highlighted settings item.
          case -5:
          case -4:
          case Canvas.RIGHT:
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
          case Canvas.KEY_NUM6: 
            switch(selectedIndex) {
              case 0: //sound                 
                // Toggling swaps the item image and starts or stops music at once, matching what
                // showScreen shows on the next visit.
                game.soundOn = !game.soundOn;
                if(game.soundOn) {
                  canvas.replaceImage(menuLayers[0], "/Menu/menu10.png");
                  game.music.playTrack(0, 1);
                } else {
                  canvas.replaceImage(menuLayers[0], "/Menu/menu20.png");
                  game.music.stopPlayback();
                }                 
                break;   
              case 1: //說明                  
                page = 2;
                showScreen();
                break; 
              case 2: //製作群                 
                page = 3;
                showScreen();
                break; 
              case 3: //back                
                page = 0;
                // Back puts the cursor on the option item that opened settings.
                selectedIndex = 2;
                showScreen();
                break;
            }            
            break;            
        }          
        break;   
      case 2: //說明
    	// Any key returns to settings with selectedIndex unchanged, so the cursor stays on the
    	// item that opened this page.
    	page = 1;
		showScreen();
        break;  
      case 3: //製作群
        page = 1;
		showScreen();
        break;      
      case 4: //排行榜
        page = 0;
        // Clearing rankText here lets the next visit rebuild the list instead of appending a
        // second copy.
        rankText = "";
        showScreen();
        break;              
    }
  }

  //****************************************************************************
  public void keyReleased(int key) {
  }
  
  //****************************************************************************
  public void confirmSelection() {
    if(confirmPending) {
      if(game.soundOn)
        game.music.stopPlayback();
      // Only index 0 can reach this branch from handleKey, which sets game.state to 1.
      switch(selectedIndex) {
        case 0:
          game.state = 1;    
          break;
        case 1:
          game.state = 2;
          break;
      }     
            
      game.transitionPending = true;     //set the transitionPending to true
      // Cleared so a later call quits unless the flag is set again.
      confirmPending = false;
      // The layers this screen added are released from the canvas before the next scene loads.
      canvas.releaseOwner(ownerId);    
    } else {        
      canvas.quit();
    }
    // Runs on both paths, hiding the backdrop, cover and item layers.
    setVisible(false);
  }

  //****************************************************************************
  private void loadRanks() {
    String record = canvas.loadFromStore("BG_Evo_Rank");
    // A record equal to the empty-string literal yields five placeholder entries scoring 0.
    if(record == "") {
      for(int i=0; i<_RANK_NUMS; i++) {  //default kings 前五高分
        names[i] = "AAA";
        scores[i] = 0;
      }
    } else {
      for(int i=0; i<_RANK_NUMS; i++) {
        // Each entry is a 12-character slot: characters 0-7 hold the space-padded score, 9-11 the
        // name; entry 2 reads its score from 24-31 and its name from 33-35.
        scores[i] = Integer.parseInt(record.substring(i*12,i*12+8).trim(), 10);
        names[i] = record.substring(i*12+9, i*12+12);
      }
    }
    buildRankText();
  }
  
  //****************************************************************************
  private void buildRankText() {
    String score;
    String name;
    String temp = "";
    String strAll = "";
    for(int i=0; i<_RANK_NUMS; i++) {
      int n = scores[i];       
      score = "";
      // Builds an 8-character right-aligned score, one digit per power p = 10^(7-j): leading zeros
      // become spaces, so 305 gives five spaces then "305", and 0 gives seven spaces then "0".
      for(int j=0; j<8; j++) {
        int p = 1;
        for(int k=7; k>j; k--)
          p *= 10;
        temp = String.valueOf(n/p);
        
        if(n/p==0 && j!=7 && scores[i]/p==0) //只在該分數該位數時印零,否則補空白
          score = score + " ";
        else
          score += temp;
        // Removes the digit just written, so the next p sees only the lower digits.
        n -= (n/p)*p;
      }      
      // The newline puts the name on the next text slot, the right column of the same row.
      score += "\n";
      name = names[i];
      strAll = strAll + score + name;
      
      temp = score + name + "\n";
      rankText = rankText + temp;
    }
  }
  
  //****************************************************************************
  public void setVisible(boolean visible) { 
    // Cover and cursor are shown before showScreen runs, so on pages 2-4 showScreen hides them
    // again and the page's own layers win.
    canvas.setFillVisible(backLayer, visible);
    canvas.setImageVisible(coverLayer, visible);
    canvas.setImageVisible(copyrightLayer, visible);
    canvas.setImageVisible(cursorLayer, visible);  
    
    if(visible) {      
      showScreen();
    } else {    
      for(int i=0; i<4; i++)
        canvas.setImageVisible(menuLayers[i], visible); 
    }
  }
}
