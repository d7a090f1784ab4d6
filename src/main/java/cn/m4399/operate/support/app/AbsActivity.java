/*
 * Generic host activity. Starter builds an intent for the host class, puts the fragment's class
 * name under the fragment key, merges any argument bundle and starts the activity. onCreate then
 * instantiates that class with all the extras as its arguments and adds it to the container. This
 * happens only on a fresh start, because after recreation the fragment manager restores the
 * fragment itself.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melverel.gameqianguohwu.R;

/**
 * An activity that hosts the one fragment named in its intent; the intent's extras become the
 * fragment's arguments.
 */
public class AbsActivity extends FragmentActivity {
    static final String KEY_FRAGMENT = "fragment";

    public static Starter with(Activity activity, Class<? extends Activity> host) {
        return new Starter(activity, host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m4399_ope_support_activity);
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            // Requires extras that hold the fragment key. The whole bundle, that key included,
            // becomes the fragment's arguments.
            Fragment fragment = Fragment.instantiate(this, args.getString(KEY_FRAGMENT), args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.m4399_fragment_container, fragment).commit();
        }
    }

    public static class Starter {
        private final Activity activity;
        private final Intent intent;

        Starter(Activity activity, Class<? extends Activity> host) {
            this.activity = activity;
            this.intent = new Intent(activity, host);
        }

        public Starter fragment(Class<? extends Fragment> fragment) {
            intent.putExtra(KEY_FRAGMENT, fragment.getName());
            return this;
        }

        public Starter arguments(Bundle args) {
            // The bundle is merged into the intent's extras. A fragment key inside it replaces the
            // one set by fragment, and a later call to fragment replaces it again.
            intent.putExtras(args);
            return this;
        }

        public void start() {
            activity.startActivity(intent);
        }
    }
}
