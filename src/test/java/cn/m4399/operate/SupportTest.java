/*
 * Unit checks, run under Robolectric, for SDK helpers that need no sign-in. Each test feeds fixed
 * input and asserts the exact result, including the null, empty and unknown cases. Only the device
 * id test touches external storage and the shared cache, and it grants the write permission first.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The SDK's stand-alone rules: JSON checks, resources by name, digests, operator flags, named
 * functions and the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the SDK configured on the test
        // application.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(RuntimeEnvironment.getApplication()).build());
    }

    @Test
    public void jsonCheckerFollowsPathsAndRequiredKeys() throws Exception {
        // The text uses unquoted keys and single quotes, which the lenient org.json parser
        // accepts.
        JSONObject json = new JSONObject("{code:200,result:{stat:{value:'ok'}}}");
        // expect(value, keys...) follows its keys as a path into nested objects and compares the
        // value found. require names keys that must be present.
        assertTrue(new JsonChecker().expect(200, "code").expect("ok", "result", "stat", "value").require("result").check(json));
        assertFalse(new JsonChecker().expect("no", "result", "stat", "value").check(json));
        // A missing key in the middle of a path makes the check fail rather than throw.
        assertFalse(new JsonChecker().expect("ok", "result", "missing", "value").check(json));
        // One absent required key (is_white) fails the check even though code is present.
        assertFalse(new JsonChecker().require("code", "is_white").check(json));
        // A null object fails every check.
        assertFalse(new JsonChecker().check(null));
    }

    @Test
    public void resourcesAreLookedUpByName() {
        int id = ResourceUtils.getStringId("m4399_pay_error_mark_contains_illegal_char");
        // format must give the same text as Context.getString with the same argument, and the
        // argument must end the message.
        assertEquals(RuntimeEnvironment.getApplication().getString(id, "#"), ResourceUtils.format(id, new Object[]{'#'}));
        assertTrue(ResourceUtils.format(id, new Object[]{'#'}).endsWith("#"));
        // An unknown name gives 0 rather than throwing.
        assertEquals(0, ResourceUtils.getStringId("no_such_string"));
    }

    @Test
    public void sha1HexDigestsText() {
        // The digest is 40 lower-case hex digits. Empty or null input gives null rather than a
        // digest.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Util.sha1Hex("abc"));
        assertNull(Sha1Util.sha1Hex(""));
        assertNull(Sha1Util.sha1Hex(null));
    }

    @Test
    public void preLoginStatusMapsOnlyExactOperatorFlags() {
        // Only the exact upper-case flags CM, CU and CT map to an operator. Lower case and null
        // both fall back to unknown.
        assertEquals(PreLoginStatus.OPERATOR_CM, new PreLoginStatus(0, "CM", "138").getOperatorType());
        assertEquals(PreLoginStatus.OPERATOR_CU, new PreLoginStatus(0, "CU", "138").getOperatorType());
        assertEquals(PreLoginStatus.OPERATOR_CT, new PreLoginStatus(0, "CT", "138").getOperatorType());
        assertEquals(PreLoginStatus.OPERATOR_UNKNOWN, new PreLoginStatus(0, "cm", "138").getOperatorType());
        assertEquals(PreLoginStatus.OPERATOR_UNKNOWN, new PreLoginStatus(0, null, "138").getOperatorType());
    }

    @Test
    public void namedFuncParsesOrGivesAFreshObject() throws Exception {
        NamedFunc func = new NamedFunc();
        // parse fills the receiver and returns it. A missing func key reads as an empty string.
        assertSame(func, func.parse(new JSONObject("{name:'share'}")));
        assertEquals("share", func.getName());
        assertEquals("", func.getFunc());
        // parse(null) returns a new, empty object and leaves the receiver's name unchanged.
        NamedFunc fresh = func.parse(null);
        assertNotEquals(func, fresh);
        assertNull(fresh.getName());
        assertEquals("share", func.getName());
    }

    @Test
    public void udidIsKeptHealedAndCheckedAgainstTampering() throws Exception {
        // The id is also copied into files on external storage, so the write permission is granted
        // on the shadow application first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String udid = new UdidManager().getUdid();
        // A second manager must read the same id, so the id persists across instances instead of
        // being generated again.
        assertEquals(62, udid.length());
        assertEquals(udid, new UdidManager().getUdid());

        // Once the cache entry is removed, the id is restored from the file copies and written
        // back under local_udid.
        CacheStore.remove("local_udid");
        assertEquals(udid, new UdidManager().getUdid());
        assertEquals(udid, CacheStore.getString("local_udid", ""));

        // There are six file copies, one per folder. With every one deleted, the id must come back
        // from the cache and be written out again, which is checked on the Music copy.
        String[] dirs = {".system_ext", ".system_process", "Download", "Music", "Video", "Picture"};
        for (String dir : dirs) {
            assertTrue(copy(dir).delete());
        }
        assertEquals(udid, new UdidManager().getUdid());
        assertEquals(udid, FileUtils.readText(copy("Music")));

        // The first character is changed in every copy and in the cache, so all the stores agree
        // on a false value. The manager must reject it and issue a third id, stored in the cache.
        String tampered = "1" + udid.substring(1);
        for (String dir : dirs) {
            FileUtils.writeText(copy(dir), tampered);
        }
        CacheStore.putString("local_udid", tampered);
        String renewed = new UdidManager().getUdid();
        assertNotEquals(udid, renewed);
        assertNotEquals(tampered, renewed);
        assertEquals(renewed, CacheStore.getString("local_udid", ""));
    }

    /**
     * Path of the id copy inside one folder of external storage.
     */
    private static File copy(String dir) {
        return new File(Environment.getExternalStorageDirectory(), dir + "/.sys_idx0");
    }
}
