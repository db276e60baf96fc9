package brasaria.android.channels.Info;

public class Brasaria_Channels_Info { 
	
	/**
	 * Together with ClassName this names the charging class of this channel,
	 * brasaria.android.channels.Uc.Brasaria_Uc_Charging.
	 */
	private static final String PackageName = "brasaria.android.channels.Uc";
	
	private static final String ClassName = "Brasaria_Uc_Charging";
	
	public static final String CHANNELS_VER  =  "10032.011";
	
	public static final String Other_VER  =  "9.0.0.1";

	public String getPackageName(){
		return PackageName;
	}
	
	public String getClassName(){
		return ClassName;
	}
	
	public String getChannelsVer(){
		return CHANNELS_VER;
	}
}
