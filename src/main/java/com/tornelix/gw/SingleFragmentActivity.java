/*
 * Hosts a single fragment inside the flRoot container of an otherwise empty layout. The subclass
 * supplies that fragment through createFragment.
 */
package com.tornelix.gw;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.companycar.R;

public abstract class SingleFragmentActivity extends BaseActivity {

    private Fragment fragment = null;

	abstract protected Fragment createFragment();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_empty);
		
		// On recreation the fragment manager restores the earlier fragment by itself, so a new one
		// is added only on first creation; adding it again would stack a duplicate.
		if (savedInstanceState == null) {
            fragment = createFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.flRoot, fragment, fragment.toString()).commit();
		}
		
	}

}
