/*
 * Variant for app type 102 that swaps only the endpoint paths, to /v1/ routes, and keeps all
 * default fetching, weighting and VIP logic.
 */
package co.mellevel.lib.api;

public class ServerApiV1 extends DefaultServerApi {

    @Override
    public String getServersPath() {
        return "/v1/servers/list/";
    }

    @Override
    public String getPingPath() {
        return "/v1/ping/";
    }

    @Override
    public String getConnRecordPath() {
        return "/v1/reports/conn/";
    }

    @Override
    public String getActivatePath() {
        return "/v1/activate/";
    }

    @Override
    public String getRemainsPath() {
        return "/v1/user/status/";
    }
}
