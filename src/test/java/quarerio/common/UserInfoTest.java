package quarerio.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void storedLoginIsReadBackAsTheCurrentInfo() {
        UserInfo.setUserInfo("13800000000", "pw", "login", "u1", "Ann", "http://a/1.png", "tok", "key", "sec", "admin");

        UserInfo.LoginInfo info = UserInfo.getCurrentInfo();

        assertEquals("tok", info.getToken());
        assertEquals("key", info.getKey());
        assertEquals("sec", info.getSecret());
        assertEquals("admin", info.getRole());
        assertEquals("u1", info.getEntity().getId());
        assertEquals("Ann", info.getEntity().getName());
        assertEquals("13800000000", info.getEntity().getEmail());
        assertEquals("http://a/1.png", info.getEntity().getAvatarUrl());
    }
}
