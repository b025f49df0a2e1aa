/*
 * Holds one shared instance of each of five standard time interpolators as public constants on an
 * abstract class with no other members.
 */
package animation;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class Interpolators {

  /**
   * Each is built once at class initialization; these only map an input fraction to an output
   * fraction, so one instance can serve any number of animations.
   */
  public static final TimeInterpolator
      linearInterpolator = new LinearInterpolator(),
      fastOutSlowInInterpolator = new FastOutSlowInInterpolator(),
      fastOutLinearInInterpolator = new FastOutLinearInInterpolator(),
      linearOutSlowInInterpolator = new LinearOutSlowInInterpolator(),
      decelerateInterpolator = new DecelerateInterpolator();
}
