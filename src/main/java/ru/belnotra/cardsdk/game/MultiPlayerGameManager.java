package ru.belnotra.cardsdk.game;

/**
 * Игровой контроллер в котором реализая многопользовательская игра.
 * Все переменные связанные с многопользовательской игрой начинаются с mp
 * 
 */
public abstract class MultiPlayerGameManager extends GameManager {

	private static final long serialVersionUID = 7634486181851372916L;
	
	// В многопользовательской игре (сервер или клиент)
	protected transient boolean mpServer;
	/**
	 * The mp fields are transient, so after deserialization they read false, 0 or null, and
	 * isMPGame() stays false until they are set again.
	 */
	protected transient boolean mpClient;

	// Позиция по которой будет идти игрок
	// (для клиента это первая игровая позиция на сервере)
	// (для сервера это номер позиции удаленного клиента +1 на сервере)
	protected int manualControlSmartId;
	
	// ЭТАП МУЛЬТИПЛЕЕРНОЙ ИГРЫ (ЗАПРОС РАЗМЕРА КОЛОДЫ ИЛИ ЕЩЕ ЧТО_ТО)
	protected transient int mpFaze;
	// СКОЛЬКО ИГРОКОВ ИГРАЕТ
	protected transient int mpPlayerSize;
	
	protected transient RateManager mpRemoteRS;
	
	// СТАТУС УДАЛЕННОЙ ИГРЫ
	protected transient Status mpRemoteStatus;

	public void setRemoteStatus(Status status) {
		this.mpRemoteStatus = status;
	}
	
	public Status getRemoteStatus() {
		return mpRemoteStatus;
	}
	
	public void setMpRemoteRM(RateManager remoteRM) {
		this.mpRemoteRS = remoteRM;
	}

	/**
	 * true если это многопользовательская игра
	 */
	public boolean isMPGame() {
		// Both role flags false means a local game.
		return mpClient || mpServer;
	}
	
	/**
	 * true если это клиент многопользовательской игры
	 */
	public boolean isMpClient() {
		return mpClient;
	}
	
	/**
	 * manualControlSmartId is not transient, so unlike the mp fields it survives serialization.
	 */
	@Override
	public int getManualControlSmartId() {
		return manualControlSmartId;
	}

	public void setMpFaze(int mpFaze) {
		this.mpFaze = mpFaze;
	}
}
