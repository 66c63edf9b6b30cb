// Stand-in for the Maketion card scanner SDK: its camera screen. There is no scanner, so it
// closes at once without a result.
package cn.maketion.uploadSdk;

import android.app.Activity;
import android.os.Bundle;

public class MkxActivityCamera extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
