package brasaria.android.callback;

/**
 * The game's listener for init, login, logout, switching account and exit, kept by Brasaria_Entry.
 */
public interface Brasaria_CallBackListener {

	public void Brasaria_InitSuccess();

	public void Brasaria_InitFail(int ReturnCode);

	public void Brasaria_LoginSuccess(String tokenId, String userInfo);

	public void Brasaria_LoginFail(int ReturnCode);

	public void Brasaria_LogoutSuccess();

	public void Brasaria_LogoutFail(int ReturnCode);

	public void Brasaria_ExitGame();

	public void Brasaria_SwitchingAccount(boolean Success, String tokenId, String userInfo);

	public void Brasaria_PayInventorySuccess(String ssid, String pdid);
}
