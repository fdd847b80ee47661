package taltero.com.benegearhrm.Service;

import android.app.Activity;

import d.a.a.a.c_2;

public class DfuService extends c_2 {

    @Override
    protected Class<? extends Activity> a() {
        return null;
    }
}
