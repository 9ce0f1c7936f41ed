/*
 * Derives display values for one stage row from a StageData: an unlock state of 0, 1 or 2 and a
 * star count of 0 to 5.
 */
package com.app.cache;

import com.game.core.ui.DrawContext;

import me.gall.game.GameConstants;
import me.gall.game.Sprite;

public class StageRating extends DrawContext
  implements GameConstants
{
  private StageData data;
  private Sprite button;

  public StageRating(StageData data)
  {
    setData(data);
  }

  /**
   * Gives 2 when cap slot 3 is set, 1 when cap or level slot 0 is positive, and otherwise 0 only
   * if the five bonuses sum to at most zero.
   */
  int getUnlockState(int row) {
    int state = 1;

    if (getData().getStatCaps()[row][3] > 0)
    {
      state = 2;
    } else if ((getData().getStatCaps()[row][0] > 0) || 
      (getData().getStatLevels()[row][0] > 0)) {
      state = 1;
    } else {
      int gainSum = 0;
      for (int i = 0; i < 5; i++) {
        gainSum += getData().getStatBonuses()[row][i];
      }
      if (gainSum <= 0) {
        state = 0;
      }
    }

    return state;
  }

  int countStars(int row)
  {
    int count = 0;
    int i;
    // the star count is one past the last unlocked slot (value >= 0)
    for (i = 0; i < 4; i++) {
      if (getData().getStatLevels()[row][i] < 0) {
        continue;
      }
      count = i + 1;
    }

    // A single star with level slot 0 not positive drops to 0 when all bonuses are zero; four
    // stars become five when cap slot 3 is set. Levels {0,3,-1,-1} give 2.
    if ((count == 1) && (getData().getStatLevels()[row][0] <= 0)) {
      i = 0;
      for (int j = 0; j < 5; j++) {
        i += getData().getStatBonuses()[row][j];
      }
      if (i == 0) {
        count = 0;
      }

    }

    if ((count == 4) && 
      (getData().getStatCaps()[row][3] > 0)) {
      count = 5;
    }
    return count;
  }

  public void setData(StageData data) {
    this.data = data;
  }

  public StageData getData() {
    return this.data;
  }

  public void setButton(Sprite button) {
    this.button = button;
  }

  public Sprite getButton() {
    return this.button;
  }
}
