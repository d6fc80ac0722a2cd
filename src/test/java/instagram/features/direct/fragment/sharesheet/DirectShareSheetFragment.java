package instagram.features.direct.fragment.sharesheet;

import android.os.Bundle;
import android.view.View;

/** Test stand-in for the host's direct share sheet. */
public class DirectShareSheetFragment {
    public void onViewCreated(View view, Bundle state) {}
}
