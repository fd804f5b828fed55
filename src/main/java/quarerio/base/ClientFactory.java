/*
 * Lazily creates one APIClient on first request and returns that same instance afterwards.
 */
package quarerio.base;

/**
 * APIClient管理类
 */
public class ClientFactory {

    public static APIClient _client = null;

    public static APIClient getInstance() {
        if (_client == null) {
            _client = new APIClient();
        }
        return _client;
    }
}
