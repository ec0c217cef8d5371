/*
 * A base for native services reached through one entry point, command(). It takes a numeric
 * command id, a parameter dictionary and a results dictionary, and returns success as a boolean.
 * Each getter or setter builds two fresh dictionaries, fills params under a fixed key, and runs
 * the command. It reads the result only on success and releases both dictionaries afterwards. The
 * public constructor gets the handle from nativeInit(), and finalize() disposes it.
 */
package cn.garretix;

public abstract class Service {

	/**
	 * Protected so that subclasses such as StreamService store their own native handle here.
	 */
	protected long nativePtr;
	
    private int CID_GET_SERVICE_ID			= 1806281;
    private int CID_GET_SERVICE_TYPE		= 1806282;
    private int CID_SET_SERVICE_TYPE		= 1807041;
    private int CID_GET_SERVICE_DESC		= 1806283;
    private int CID_SET_SERVICE_DESC		= 1806284;

    private String KEY_GET_SERVICE_ID_RESULT_ID          = "id";
    private String KEY_GET_SERVICE_TYPE_RESULT_TYPE      = "type";
    private String KEY_SET_SERVICEE_TYPE_PARAM_TYPE      = "type";
    private String KEY_GET_SERVICE_DESC_RESULT_DESC      = "desc";
    private String KEY_SET_SERVICE_DESC_PARAM_DESC       = "desc";

	private native long nativeInit();

	private native void nativeDispose(long ptr);

	private native boolean nativeCommand(int commandId, GarreTixDictionary params, GarreTixDictionary results);

	public Service() {
		nativePtr = nativeInit();
	}
	
	/**
	 * Does not call nativeInit(), leaving nativePtr at 0 for the subclass to set, as
	 * StreamService() does.
	 */
	protected Service(long ptr)
	{
		
	}

	@Override
	protected void finalize() {
		if (nativePtr != 0) {
			nativeDispose(nativePtr);
		}
		nativePtr = 0;
	}

	public boolean command(int commandId, GarreTixDictionary params, GarreTixDictionary results)
	{
		return nativeCommand(commandId, params, results);
	}

	public int getServiceId()
	{
		int id = 0;
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		if (command(CID_GET_SERVICE_ID, params, results))
		{
			// Returns 0 when the command fails.
			id = results.getInt32(KEY_GET_SERVICE_ID_RESULT_ID);
		}
		params.release();
		results.release();
		return id;
	}
	
	public String getServiceType()
	{
		// "Unknown" is returned when the command fails.
		String type = "Unknown";
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		if (command(CID_GET_SERVICE_TYPE, params, results))
		{
			type = results.getString(KEY_GET_SERVICE_TYPE_RESULT_TYPE);
		}
		params.release();
		results.release();
		return type;
	}
	public void setServiceType(String type)
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		params.setString(KEY_SET_SERVICEE_TYPE_PARAM_TYPE, type);
		// The success flag is dropped, so callers cannot tell whether the type was set.
		command(CID_SET_SERVICE_TYPE, params, results);
		params.release();
		results.release();
	}

	public String getServiceDesc()
	{
		// The empty string is returned when the command fails.
		String desc = "";
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		if (command(CID_GET_SERVICE_DESC, params, results))
		{
			desc = results.getString(KEY_GET_SERVICE_DESC_RESULT_DESC);
		}
		params.release();
		results.release();
		return desc;
	}
	public void setServiceDesc(String desc)
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		params.setString(KEY_SET_SERVICE_DESC_PARAM_DESC, desc);
		command(CID_SET_SERVICE_DESC, params, results);
		params.release();
		results.release();
	}
	
}
