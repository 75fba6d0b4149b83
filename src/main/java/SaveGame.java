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
	public int coins = 0;
	public int score;
	public byte level;
	
	////////////
	// ARRAYS //
	////////////
	public short[] bestScores = { 0, 0 };
	public short[] upgrades = { 0, 0, 0 };
	public short[] carStats = { 1, 0, 0, 0, 0, 0, 0 };
	public short[] positions = { -1, 0, 0, 0, 0, 0 };
	
	String profileName = "";
	String playerName = "";
	String carName = "";
	String trackName = "";
	String savedAt = "";
	short health;
	short stage;
	public SaveGame(String profileName, String playerName) {
		this.profileName = profileName;
		if (!playerName.equals("")) {
			this.playerName = playerName;
		}
		RecordEnumeration re = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(profileName + "UndergroundRacer",
					true);
			
			re = rs.enumerateRecords(null, null, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs
					.getRecord(re.nextRecordId()));
			
			DataInputStream dis = new DataInputStream(bais);
			bestScores[0] = dis.readShort();
			bestScores[1] = dis.readShort();
			score = dis.readInt();
			coins = dis.readInt();
			level = dis.readByte();
			for (int x = 0; x <= 5; ++x) {
				positions[x] = dis.readShort();
			}
			for (int y = 0; y <= 2; ++y) {
				upgrades[y] = dis.readShort();
			}
			for (int z = 0; z <= 6; ++z) {
				carStats[z] = dis.readShort();
			}
			health = dis.readShort();
			stage = dis.readShort();
			savedAt = dis.readUTF();
			playerName = dis.readUTF();
			carName = dis.readUTF();
			trackName = dis.readUTF();
			rs.closeRecordStore(); //close the record store
		} catch (Exception e) {
			// no readable record yet: write a fresh one
			try {
				// start building the record
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				dos.writeShort(bestScores[0]);
				dos.writeShort(bestScores[1]);
				dos.writeInt(score);
				dos.writeInt(coins);
				dos.writeByte(level);
				for (int x = 0; x <= 5; ++x) {
					dos.writeShort(positions[x]);
				}
				for (int y = 0; y <= 2; ++y) {
					dos.writeShort(upgrades[y]);
				}
				for (int z = 0; z <= 6; ++z) {
					dos.writeShort(carStats[z]);
				}
				dos.writeShort(health);
				dos.writeShort(0); //stage
				savedAt = "" + (new Date()).getTime(); //long to string
				dos.writeUTF(savedAt); //save current device time in milliseconds
				dos.writeUTF(playerName); //player name
				dos.writeUTF(carName); //car name
				dos.writeUTF(trackName); //track name
				dos.flush();
				dos.close();
				byte[] b = baos.toByteArray();
				rs.addRecord(b, 0, b.length);
			} catch (Exception e2) {
				// the record store could not be opened or written: the next save adds the record
				System.out.println("profile not created\n" + (rs == null ? e : e2));
			}
		}
		finally {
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
	public final void save(int easyScore,
			int lastScore,
			int coins,
			byte level,
			short[] leaderboard,
			short[] upgrades,
			short[] car,
			short health,
			int currentstage,
			String playerName,
			String carName,
			String trackName) {
		if (easyScore > bestScores[0]) {
			bestScores[0] = Short.parseShort(easyScore + "");
		}
		bestScores[1] = Short.parseShort(easyScore + "");
		this.score = lastScore;
		this.coins = coins;
		this.level = level;
		for (int x = 0; x <= 5; ++x) {
			positions[x] = (Short.parseShort(leaderboard[x] + ""));
		}
		for (int y = 0; y <= 2; ++y) {
			this.upgrades[y] = (Short.parseShort(upgrades[y] + ""));
		}
		for (int z = 0; z <= 6; ++z) {
			this.carStats[z] = Short.parseShort(car[z] + "");
		}
		this.health = health;
		stage = Short.parseShort(currentstage + "");
		this.playerName = playerName;
		this.carName = carName;
		this.trackName = trackName;
		RecordStore rs2 = null;
		try {
			// Note: record ids start at 1 !!!
			rs2 = RecordStore.openRecordStore(profileName
					+ "UndergroundRacer", true);
			// Write the record
			// start building the record
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos2);
			dos2.writeShort(bestScores[0]);
			dos2.writeShort(bestScores[1]);
			dos2.writeInt(score);
			dos2.writeInt(coins);
			dos2.writeByte(level);
			for (int x = 0; x <= 5; ++x) {
				dos2.writeShort(positions[x]);
			}
			for (int y = 0; y <= 2; ++y) {
				dos2.writeShort(upgrades[y]);
			}
			for (int z = 0; z <= 6; ++z) {
				dos2.writeShort(carStats[z]);
			}
			dos2.writeShort(health);
			dos2.writeShort(stage);
			dos2.writeUTF(savedAt); //time the profile was created, in milliseconds
			dos2.writeUTF(playerName);
			dos2.writeUTF(carName);
			dos2.writeUTF(trackName);
			dos2.flush();
			dos2.close();
			byte[] b2 = baos2.toByteArray();
			try {
				rs2.setRecord(1, b2, 0, b2.length);
			} catch (InvalidRecordIDException e) {
				rs2.addRecord(b2, 0, b2.length); // no record yet: add it
			}
		} catch (Exception e) {
			System.out.println("profile not saved\n" + e);
		} finally {
			if (rs2 != null) {
				try {
					rs2.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return;
	}
}
