class CandyBoard {
    public int debugMode = 0;

    public int[][] horizontalMatches = new int[30][3],        //Matched horizontally
                   verticalMatches   = new int[30][3],        //Matched vertical
                   bombTargets       = new int[30][3];        //Touched by the bomb
    private  int[][] grid = new int[8][8];                    //The grid being analyzed
    private int horizontalCount = 0,                          //Number of horizontal matches
                verticalCount   = 0,                          //Number of vertical matches
                bombCount       = 0;                          //Number of elements touched by bombs



    /*
      Collects all candies that's got the value of the
      given parameter.
    */
    private void collectByValue(int candyType) {
        // Indices start at 1, so row 0 and column 0 of the 8x8 grid are never examined.
        for (int row = 1; row < 8; row++) {
            for (int col = 1; col < 8; col++) {
                if (grid[col][row] == candyType) {
                  int i        = 0;
                  boolean done = false;

                  // Scanning stops at the first row whose type is 0, so the table is treated as
                  // filled from index 0 with no gaps, and a type-0 candy can never be stored.
                  // Running past 30 distinct cells throws ArrayIndexOutOfBoundsException.
                  while (verticalMatches[i][0] != 0) {
                    if (verticalMatches[i][2] == row && verticalMatches[i][1] == col) {
                      done = true;
                      break;
                    }

                    i++;
                  }

                  if (!done) {
                    verticalMatches[i][0] = grid[col][row];
                    verticalMatches[i][1] = col;
                    verticalMatches[i][2] = row;
                    verticalCount = verticalCount + 1;
                  }
                }
            }
        }
    }



    //Collects all candies that matches the specials on the grid
    private void collectSpecials() {
        int candyType = 0;

        for (int row = 1; row < 8; row++) {
            for (int col = 1; col < 8; col++) {
                // A cell holding 9 takes its type from the cell one row further on, or one row
                // back when it sits on the last row (7). Every cell of that type is then added to
                // verticalMatches; an empty cell (0) gives no type.
                if (grid[col][row] == 9) {
                    if (row == 7) {
                        candyType = grid[col][row - 1];
                    } else {
                        candyType = grid[col][row + 1];
                    }

                    //Collect the matches into the verticalMatches table
                    if (candyType != 0) {
                        collectByValue(candyType);
                    }

                    //Manually add the special itself
                    int  i  = 0;
                    boolean done = false;

                    while (verticalMatches[i][0] != 0) {
                      if (verticalMatches[i][2] == row && verticalMatches[i][1] == col) {
                        done = true;
                        break;
                      }
                      i++;
                    }

                    if (!done) {
                      verticalMatches[i][0] = grid[col][row];
                      verticalMatches[i][1] = col;
                      verticalMatches[i][2] = row;
                      verticalCount = verticalCount + 1;
                    }
                }
            }
        }
    }



    //Find elements that are touched by the bomb
    private void collectBombTargets() {
      for (int row = 1; row < 8; row++) {
        for (int col = 1; col < 8; col++) {
          // A cell holding 8 marks the 3x3 block around it, clipped to indices 1..7, and the
          // bomb's own cell is included. Two bombs whose blocks overlap add the shared cells only
          // once.
          if (grid[col][row] == 8) {
            for (int colOffset = -1; colOffset < 2; colOffset++) {
              for (int rowOffset = -1; rowOffset < 2; rowOffset++) {
                if (col + colOffset > 0 && col + colOffset < 8 && row + rowOffset > 0 && row + rowOffset < 8
                    && grid[col + colOffset][row + rowOffset] != 0) {
                  int i  = 0;
                  boolean done = false;

                  while (bombTargets[i][0] != 0) {
                    if (bombTargets[i][1] == col + colOffset && bombTargets[i][2] == row + rowOffset) {
                      done = true;
                      break;
                    }
                    i++;
                  }

                  if (!done) {
                    // The cell's type is stored as the occupancy marker, so an empty neighbour (0)
                    // is skipped above rather than stored in a slot read as free.
                    bombTargets[i][0] = grid[col + colOffset][row + rowOffset];
                    bombTargets[i][1] = col + colOffset;
                    bombTargets[i][2] = row + rowOffset;
                    bombCount         = bombCount + 1;
                  }
                }
              }
            }
          }
        }
      }
    }



    //Analyzes matches horizontaly and collects them to the horizontalMatches-table
    private void findHorizontalMatches() {
      for (int col = 1; col < 8; col++) {
        // Checks the cells at row, row-1 and row-2, so the lowest start is 3 and row-2 never goes
        // below 1. A run of four at rows 4..7 matches twice, and the duplicate check keeps the
        // cells unique.
        for (int row = 7; row > 2; row--) {
          if (grid[col][row] != 0) {
            if (grid[col][row] == grid[col][row - 1] && grid[col][row] == grid[col][row - 2]) {
              for (int i = 0; i < 3; i++) {
                int     j    = 0;
                boolean done = false;

                while (horizontalMatches[j][0] != 0) {
                  if (horizontalMatches[j][2] == row - i && horizontalMatches[j][1] == col) {
                    done = true;
                    break;
                  }

                  j++;
                }

                if (!done) {
                  horizontalMatches[j][0] = grid[col][row - i];
                  horizontalMatches[j][1] = col;
                  horizontalMatches[j][2] = row - i;
                  horizontalCount = horizontalCount + 1;
                }
              }
            }
          }
        }
      }
    }



    //Analyzes matches vertically and collects them to the verticalMatches-table
    private void findVerticalMatches() {
      for (int row = 7; row > 0; row--) {
        // col stops at 5, so col+2 reaches 7, the last column checked.
        for (int col = 1; col < 6; col++) {
          // Empty cells (0) are skipped so that three empties never count as a match.
          if (grid[col][row] != 0) {
            if (grid[col][row] == grid[col + 1][row] && grid[col][row] == grid[col + 2][row]) {
              for (int i = 0; i < 3; i++) {
                int     j    = 0;
                boolean done = false;

                while (verticalMatches[j][0] != 0) {
                  if (verticalMatches[j][2] == row && verticalMatches[j][1] == col + i) {
                    done = true;
                    break;
                  }

                  j++;
                }

                if (!done) {
                  verticalMatches[j][0] = grid[col + i][row];
                  verticalMatches[j][1] = col + i;
                  verticalMatches[j][2] = row;
                  verticalCount = verticalCount + 1;
                }
              }
            }
          }
        }
      }
    }



    /**
     * True if [x, y] can be a part of a horizontal match
     */
    public boolean hasHorizontalMatch(int x, int y) {
        // canBe records that one cell one column to the side has already been counted. Only one
        // such shifted candy is allowed, and after it the next mismatch ends the scan.
        boolean canBe = false;
        int count     = 1;

        //Check top
        for (int i = y + 1; i < 8; i++) {

            if (grid[x][i] == grid[x][y]) {
                count++;
            } else if (canBe == false) {
              //Check left
                if (x - 1 >= 1) {
                    if (grid[x - 1][i] == grid[x][y]) {
                        count++;
                        canBe = true;
                        continue;
                    }
                }

                //Check right
                if (x + 1 < 8) {
                    if (grid[x + 1][i] == grid[x][y]) {
                        count++;
                        canBe = true;
                        continue;
                    }
                }

                break;
            } else {
              break;
            }
        }

        // For example, with a type at (x,y) and (x,y+1) and the same type at (x-1,y+2), count
        // becomes 3 and the method returns true.
        if (count >= 3) {
            return true;
        //Two in a row without a shifted candy
        } else if (count == 2 && canBe == false) {
            //Check two to the left
            if (y - 2 >= 1) {
                if (grid[x][y - 2] == grid[x][y]) {
                    return true;
                }
            }

            //Check two to the right of the pair
            if (y + count + 1 < 8) {
                if (grid[x][y + count + 1] == grid[x][y]) {
                    return true;
                }
            }

            //Check left/right one step before
            if (y - 1 >= 1) {
                //Top left
                if (x - 1 >= 1) {
                    if (grid[x - 1][y - 1] == grid[x][y]) {
                        return true;
                    }
                }

                //Top right
                if (x + 1 < 8) {
                    if (grid[x + 1][y - 1] == grid[x][y]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }



    /**
     * True if [x, y] can be a part of a vertical match
     */
    public boolean hasVerticalMatch(int x, int y) {
        // Mirrors hasHorizontalMatch with the roles of the first and second grid index swapped.
        boolean canBe = false;
        int count     = 1;

        //Check top
        for (int j = x + 1; j < 8; j++) {

            if (grid[j][y] == grid[x][y]) {
                count++;
            } else if (canBe == false) {
                //Check top left on the matrix (left vertically)
              if (y - 1 >= 1) {
                    if (grid[j][y - 1] == grid[x][y]) {
                        count++;
                        canBe = true;
                        continue;
                    }
                }

                //Check top right on the matrix (right vertically)
                if (y + 1 < 8) {
                    if (grid[j][y + 1] == grid[x][y]) {
                        count++;
                        canBe = true;
                        continue;
                    }
                }

                break;
            } else {
              break;
            }
        }

        if (count >= 3) {
            return true;
        //Two in a row without a shifted candy
        } else if (count == 2 && canBe == false) {
            //Check top two steps
            if (x - 2 >= 1) {
                if (grid[x - 2][y] == grid[x][y]) {
                    return true;
                }
            }

            //Check two steps down
            if (x + count + 1 < 8) {
                if (grid[x + count + 1][y] == grid[x][y]) {
                    return true;
                }
            }

            //Check left/right one step before
            if (x - 1 >= 1) {
                //Top left
                if (y - 1 >= 1) {
                    if (grid[x - 1][y - 1] == grid[x][y]) {
                        return true;
                    }
                }

                //Top right
                if (y + 1 < 8) {
                    if (grid[x - 1][y + 1] == grid[x][y]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }



    //Is there a possible move somewhere on the board?
    public boolean hasPossibleMove() {
      // Returns at the first cell that qualifies. A board whose only potential matches start at
      // index 0 reports no move.
      for (int col = 1; col < 8; col++) {
        for (int row = 1; row < 8; row++) {
          if (hasVerticalMatch(col, row) == true) {
            return true;
          }

          if (hasHorizontalMatch(col, row) == true) {
            return true;
          }
        }
      }

      return false;
    }



    //Wipes all details from all tables that's going to be set in this class
    public void clearTables(int tooHigh) {
      for (int i = 0; i < tooHigh; i++) {
        for (int j = 0; j < 3; j++) {
          horizontalMatches[i][j] = 0;
          verticalMatches[i][j]   = 0;
          bombTargets[i][j]       = 0;
        }
      }
    }



    public CandyBoard() {
        // Java already zero-fills new arrays, so this only makes the empty state explicit.
        clearTables(30);
    }



    //Calculates all matches from the current grid
    public int resolveMatches() {
      bombCount       = 0;
      verticalCount   = 0;
      horizontalCount = 0;

      findHorizontalMatches();
      findVerticalMatches();
      collectBombTargets();
      // This runs last and writes to verticalMatches, so cells already found by
      // findVerticalMatches are not counted again in verticalCount.
      collectSpecials();

      return horizontalCount + verticalCount + bombCount;
    }



    //Sets the grid to operate on
    public void setGrid(int[][] grd) {
        // The array is stored by reference, so later changes by the caller affect the next
        // analysis. It must be at least 8x8.
        grid = grd;
    }



    public int getHorizontalCount() {
        return horizontalCount;
    }



    public int getVerticalCount() {
        return verticalCount;
    }



    public int getBombCount() {
        return bombCount;
    }

}
