package com.zaltatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import org.junit.Test;

/** Back on a setup step goes back to the step before it, no further. */
public class SetupBackGoesOneStepTest extends ControllerSetupSteps {

    @Test
    public void backFromThePasswordStepGoesBackOneStep() {
        // One back press from the password step must land on the zip step, not leave setup.
        reachPasswordStep("Back Yard");
        setup.onBackPressed();
        idle();
        assertEquals(SetupStep.Zip, setup.getSetupStep());
        assertFalse(setup.isFinishing());
        // The zip field is on screen, so the view changed along with the recorded step.
        assertNotNull(setup.findViewById(R.id.zipcodeText));
    }
}
