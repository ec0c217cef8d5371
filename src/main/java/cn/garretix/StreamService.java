/*
 * A Service whose commands start and stop a stream, feed it image frames, and get or set a camera
 * type and an orientation. It creates its handle with its own nativeInit() and disposes it with
 * its own nativeDispose() in an overriding finalize(). Every method follows Service's pattern: two
 * fresh dictionaries, one command() call, then release of both. The getters return 0 when the
 * command fails, while start, stop and the setters ignore the result.
 */
package cn.garretix;

public class StreamService extends Service
{

	private int CID_STREAM_SERVICE_START					= 1806285;
	private int CID_STREAM_SERVICE_STOP						= 1806286;
	private int CID_STREAM_SERVICE_UPDATE_FRAME				= 1806287;
	private int CID_STREAM_SERVICE_GET_CAMERA_TYPE			= 1806291;
	private int CID_STREAM_SERVICE_SET_CAMERA_TYPE			= 1806292;
	private int CID_STREAM_SERVICE_GET_ORIENTATION			= 1806293;
	private int CID_STREAM_SERVICE_SET_ORIENTATION			= 1806294;
	

	private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_IMAGE  		 = "image";
	private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_PIXEL_FORMAT    = "pixelFormat";
	private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_WIDTH           = "width";
	private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_HEIGHT          = "height";
	private String KEY_STREAM_SERVICE_GET_CAMERA_TYPE_RESULT_TYPE        = "cameraType";
	private String KEY_STREAM_SERVICE_SET_CAMERA_TYPE_PARAM_TYPE         = "cameraType";
	private String KEY_STREAM_SERVICE_GET_ORIENTATION_RESULT_ORIENTATION = "orientation";
	private String KEY_STREAM_SERVICE_SET_ORIENTATION_PARAM_ORIENTATION  = "orientation";
	
	private native long nativeInit();
	private native void nativeDispose(long ptr);
	
	public StreamService() {
		// super(0L) selects the Service constructor that skips Service's nativeInit(), so only
		// this class's native object is created, and nativePtr is set here.
		super(0L);
		nativePtr = nativeInit();
	}
	
	protected StreamService(long ptr)
	{
		// As in Service(long), nativePtr stays 0 for the caller to set.
		super(ptr);
	}
	
	/**
	 * Replaces Service.finalize() without calling it, so the handle is disposed only through this
	 * class's nativeDispose.
	 */
	@Override
	protected void finalize() {
		if (nativePtr != 0) {
			nativeDispose(nativePtr);
		}
		nativePtr = 0;
	}
	
	public void start()
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		// Start and stop carry no parameters; params goes out empty.
		command(CID_STREAM_SERVICE_START, params, results);
		
		params.release();
		results.release();
	}
	
	public void stop()
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		command(CID_STREAM_SERVICE_STOP, params, results);
		
		params.release();
		results.release();
	}
	
	public void updateFrame(byte[] image, int pixelFormat, int width, int height)
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		
		// Wraps the whole array, sized image.length, as an Image buffer with the default
		// Transferred option; a null image throws NullPointerException here.
		BufferVariant bv = new BufferVariant(image, image.length, BufferVariantType.Image);
		params.setBufferVariant(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_IMAGE, bv);
		// A 640x480 frame, for example, goes out as width 640 and height 480 next to the format
		// code.
		params.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_PIXEL_FORMAT, pixelFormat);
		params.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_WIDTH, width);
		params.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_HEIGHT, height);
		command(CID_STREAM_SERVICE_UPDATE_FRAME, params, results);
		
		// The buffer is released after the command returns and before the dictionaries.
		bv.release();
		
		params.release();
		results.release();
	}
	
	public int getCameraType()
	{
		// Stays 0 when the command fails.
		int type = 0;
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		if (command(CID_STREAM_SERVICE_GET_CAMERA_TYPE, params, results))
		{
			type = results.getInt32(KEY_STREAM_SERVICE_GET_CAMERA_TYPE_RESULT_TYPE);
		}
		params.release();
		results.release();
		return type;
	}
	
	public void setCameraType(int type)
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		
		params.setInt32(KEY_STREAM_SERVICE_SET_CAMERA_TYPE_PARAM_TYPE, type);
		command(CID_STREAM_SERVICE_SET_CAMERA_TYPE, params, results);
		params.release();
		results.release();
	}
	
	public int getOrientation()
	{
		int orientation = 0;
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		if (command(CID_STREAM_SERVICE_GET_ORIENTATION, params, results))
		{
			orientation = results.getInt32(KEY_STREAM_SERVICE_GET_ORIENTATION_RESULT_ORIENTATION);
		}
		params.release();
		results.release();
		return orientation;
	}
	
	public void setOrientation(int rotationAngle)
	{
		GarreTixDictionary params = new GarreTixDictionary();
		GarreTixDictionary results = new GarreTixDictionary();
		
		// The angle is stored under "orientation" unchecked; 90, for example, is passed on as is.
		params.setInt32(KEY_STREAM_SERVICE_SET_ORIENTATION_PARAM_ORIENTATION, rotationAngle);
		command(CID_STREAM_SERVICE_SET_ORIENTATION, params, results);
		
		params.release();
		results.release();
	}
}
