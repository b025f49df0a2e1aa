/*
 * Base activity that locks its subclasses to portrait unless the auto_rotation boolean resource is
 * true. The lock is applied in onCreate, after the superclass has run.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.dm.dmgo.R;

public abstract class OrientationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean autoRotation = getResources().getBoolean(R.bool.auto_rotation);
        if (!autoRotation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
