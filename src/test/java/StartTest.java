import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startUpLoadsEveryPakAndAsksAboutSound() {
        Phone phone = Phone.start();
        assertTrue(phone.waitScreen(28, 20000));
        phone.stop();
    }
}
