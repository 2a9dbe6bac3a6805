import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the test classes in an order that lets them share the emulated phone: a start of the game costs some
 * 8 s of splash and title screens, so a class goes on with the game the one before it left where it can
 * (Quiz.home()), and the tests that end the MIDlet or need one of their own come where that costs no extra start.
 * Each class still passes on its own. The classes are named *Jobs and *Checks so that Maven runs them only here.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({RuleChecks.class, StartAndMenusJobs.class, GameJobs.class, SaveJobs.class, OwnPhoneJobs.class})
public class AllTests {
}
