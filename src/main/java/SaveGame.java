/*
 * Keeps one player profile in a MIDP record store named after the game id plus "UndergroundRacer",
 * holding scores, cash, championship time, car type, level, stat and upgrade arrays, two counters
 * and four strings. The constructor loads the first record into the public fields, or writes a new
 * record from the field defaults when none can be read. save() copies new values into the fields,
 * then rewrites the whole record in the same field order. The read and write sequences must stay
 * in step, because the record has no field tags or version.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveGame {
	////////////
	// FIELDS //
	////////////
	public int championshipTime = 0;
	public int cash;
	public byte carType;
	
	////////////
	// ARRAYS //
	////////////
	public short[] bestScores = { 0, 0 };
	public short[] carStats = { 0, 0, 0 };
	public short[] upgradeOwned = { 1, 0, 0, 0, 0, 0, 0 };
	public short[] unlockedLevels = { -1, 0, 0, 0, 0, 0 };
	
	String gameId = "";
	String userId = "";
	String phoneNumber = "";
	String password = "";
	String savedAt = "";
	short racesNotWon;
	short scoreSent;
	public SaveGame(String gameId, String userId) {
		this.gameId = gameId;
		// An empty userId leaves the field at "", but a record that loads replaces it anyway.
		if (!userId.equals("")) {
			this.userId = userId;
		}
		RecordEnumeration re = null;
		RecordStore rs = null;
		try {
			// Passing true creates the store if it is missing, so a first run reaches the read
			// with an empty store.
			rs = RecordStore.openRecordStore(gameId + "UndergroundRacer",
					true);
			
			// With no records, nextRecordId throws, and control goes to the catch that writes a
			// fresh profile.
			re = rs.enumerateRecords(null, null, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs
					.getRecord(re.nextRecordId()));
			
			DataInputStream dis = new DataInputStream(bais);
			// Record layout: 49 bytes of fixed fields (2+2+4+4+1+12+6+14+2+2), then four UTF
			// strings, each with a 2-byte length prefix.
			bestScores[0] = dis.readShort();
			bestScores[1] = dis.readShort();
			cash = dis.readInt();
			championshipTime = dis.readInt();
			carType = dis.readByte();
			for (int x = 0; x <= 5; ++x) {
				unlockedLevels[x] = dis.readShort();
			}
			for (int y = 0; y <= 2; ++y) {
				carStats[y] = dis.readShort();
			}
			for (int z = 0; z <= 6; ++z) {
				upgradeOwned[z] = dis.readShort();
			}
			racesNotWon = dis.readShort();
			scoreSent = dis.readShort();
			savedAt = dis.readUTF();
			// The stored user id replaces the value passed to the constructor.
			this.userId = dis.readUTF();
			phoneNumber = dis.readUTF();
			password = dis.readUTF();
			rs.closeRecordStore(); //close the record store
		} catch (Exception e) {
			// no readable record yet: write a fresh one
			try {
				// start building the record
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				// A fresh record stores the fields' initial values, so a new profile starts with
				// cash 0 and the array defaults above.
				dos.writeShort(bestScores[0]);
				dos.writeShort(bestScores[1]);
				dos.writeInt(cash);
				dos.writeInt(championshipTime);
				dos.writeByte(carType);
				for (int x = 0; x <= 5; ++x) {
					dos.writeShort(unlockedLevels[x]);
				}
				for (int y = 0; y <= 2; ++y) {
					dos.writeShort(carStats[y]);
				}
				for (int z = 0; z <= 6; ++z) {
					dos.writeShort(upgradeOwned[z]);
				}
				dos.writeShort(racesNotWon);
				dos.writeShort(0); //score sent
				savedAt = "" + (new Date()).getTime(); //long to string
				dos.writeUTF(savedAt); //save current device time in milliseconds
				// Here userId is the constructor parameter, which equals the field after the check
				// at the top.
				dos.writeUTF(userId); //user id
				dos.writeUTF(phoneNumber); //phone number
				dos.writeUTF(password); //password
				dos.flush();
				dos.close();
				byte[] b = baos.toByteArray();
				// If opening the store failed, rs is null and this throws; the message then prints
				// the original error e.
				rs.addRecord(b, 0, b.length);
			} catch (Exception e2) {
				// the record store could not be opened or written: the next save adds the record
				System.out.println("profile not created\n" + (rs == null ? e : e2));
			}
		}
		finally {
			// Errors from close are swallowed, so cleanup never throws out of the constructor.
			if (re != null) {
				re.destroy();
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * score and scoreSent must fit in a short: parseShort throws NumberFormatException before
	 * anything is stored.
	 */
	public final void save(int score,
			int cash,
			int championshipTime,
			byte carType,
			short[] unlockedLevels,
			short[] carStats,
			short[] upgradeOwned,
			short racesNotWon,
			int scoreSent,
			String userId,
			String phoneNumber,
			String password) {
		// bestScores[0] keeps the maximum and bestScores[1] the latest: best 120, score 90 gives
		// {120, 90}.
		if (score > bestScores[0]) {
			bestScores[0] = Short.parseShort(score + "");
		}
		bestScores[1] = Short.parseShort(score + "");
		this.cash = cash;
		this.championshipTime = championshipTime;
		this.carType = carType;
		for (int x = 0; x <= 5; ++x) {
			// The values are copied element by element, so the fields do not share the caller's
			// arrays.
			this.unlockedLevels[x] = (Short.parseShort(unlockedLevels[x] + ""));
		}
		for (int y = 0; y <= 2; ++y) {
			this.carStats[y] = (Short.parseShort(carStats[y] + ""));
		}
		for (int z = 0; z <= 6; ++z) {
			this.upgradeOwned[z] = Short.parseShort(upgradeOwned[z] + "");
		}
		this.racesNotWon = racesNotWon;
		this.scoreSent = Short.parseShort(scoreSent + "");
		this.userId = userId;
		this.phoneNumber = phoneNumber;
		this.password = password;
		RecordStore rs2 = null;
		try {
			// Note: record ids start at 1 !!!
			rs2 = RecordStore.openRecordStore(gameId
					+ "UndergroundRacer", true);
			// Write the record
			// start building the record
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos2);
			dos2.writeShort(bestScores[0]);
			dos2.writeShort(bestScores[1]);
			// The parameters shadow the fields, so these writes use the caller's values, which the
			// fields now also hold.
			dos2.writeInt(cash);
			dos2.writeInt(championshipTime);
			dos2.writeByte(carType);
			for (int x = 0; x <= 5; ++x) {
				dos2.writeShort(unlockedLevels[x]);
			}
			for (int y = 0; y <= 2; ++y) {
				dos2.writeShort(carStats[y]);
			}
			for (int z = 0; z <= 6; ++z) {
				dos2.writeShort(upgradeOwned[z]);
			}
			dos2.writeShort(racesNotWon);
			dos2.writeShort(scoreSent);
			dos2.writeUTF(savedAt); //time the profile was created, in milliseconds
			dos2.writeUTF(userId);
			dos2.writeUTF(phoneNumber);
			dos2.writeUTF(password);
			dos2.flush();
			dos2.close();
			byte[] b2 = baos2.toByteArray();
			try {
				// The profile is assumed to be record id 1, the id the first record in a new store
				// gets.
				rs2.setRecord(1, b2, 0, b2.length);
			} catch (InvalidRecordIDException e) {
				rs2.addRecord(b2, 0, b2.length); // no record yet: add it
			}
		} catch (Exception e) {
			// On failure the in-memory fields are already updated, but the store keeps its old
			// record.
			System.out.println("profile not saved\n" + e);
		} finally {
			if (rs2 != null) {
				try {
					rs2.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
}
