package app.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Only forwards to Fragment; subclasses overriding these callbacks must still call super.
 */
public abstract class BaseFragment extends Fragment
{
	public BaseFragment()
	{
		super();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		//This needs to be called in onDestroy of inheriting classes!
		super.onDestroy();
	}
}
