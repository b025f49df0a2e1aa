package animation;

import interpolators.InterpolatorOne;
import interpolators.InterpolatorThree;
import interpolators.InterpolatorTwo;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class Interpolators {

  /**
   * One shared instance of each interpolator, created when the class loads, so animations reuse
   * them instead of allocating their own.
   */
  public static final TimeInterpolator
      linearInterpolator = new LinearInterpolator(),
      interpolatorOne = new InterpolatorOne(),
      interpolatorTwo = new InterpolatorTwo(),
      interpolatorThree = new InterpolatorThree(),
      decelerateInterpolator = new DecelerateInterpolator();
}
