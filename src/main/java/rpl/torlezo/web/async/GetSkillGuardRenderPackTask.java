package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderDataResult;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.torlezo.util.MessageListener;

/**
 * The SkillGuard twin of GetCSCSRenderPackTask: requests the render pack from the sync service
 * through SmartCardAPI; the host is notified from the API callback, with RenderPack or Exception set.
 */
public class GetSkillGuardRenderPackTask extends AsyncTask<String, Void, String> {
    public static final String TASKNAME = "GetSkillGuardRenderPackTask";

    private Context context;
    private MessageListener host;

    private String apiKey;
    private String baseUrl;

    public rpl.android.smartcard.api.obj.RenderPack RenderPack;

    public Exception Exception;

    private boolean startFailed;

    public GetSkillGuardRenderPackTask(Context ctx, String apiKey, String baseUrl, rpl.android.smartcard.api.obj.RenderPack renderPack)
    {
        this.context = ctx;
        this.host = (MessageListener) ctx;

        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.RenderPack = renderPack;
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            if (RenderPack == null) RenderPack = new rpl.android.smartcard.api.obj.RenderPack("SkillGuard", null);

            SmartCardAPI api = new SmartCardAPI(context);
            api.RenderData(new SmartCardAPI.IRenderDataEvents() {

                        @Override
                        public void onPostExecute(AsyncTaskResult<RenderDataResult> result) {
                            if (result.getError() != null)
                                Exception = result.getError();
                            else
                                RenderPack = result.getResult().RenderPack;
                            host.onMessage(TASKNAME);
                        }

                        @Override
                        public void onProgressUpdate(ITaskProgress... progress) {
                        }

                    },
                    this.RenderPack,
                    true,
                    new SkillGuardSyncHost(baseUrl, apiKey)
            );
        }
        catch (Exception ex)
        {
            Exception = ex;
            startFailed = true;
        }

        return "ok";
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (startFailed) host.onMessage(TASKNAME);
    }
}
