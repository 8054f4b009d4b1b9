import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's hit points, magic, level, experience, score and stats. One object is shared as
 * GameState.progress and Player2.stats. level is 0-based; attack and defense are derived from
 * strength and armor by Player2.updateStats.
 */
final class PlayerStats {
   int hp;
   int maxHp;
   int mp;
   int maxMp;
   int level;
   int experience;
   int strength;
   int vitality;
   int armor;
   int intelligence;
   int attack;
   int defense;
   long score;

   /**
    * A fresh character: level 0, no score, base stats of 10 and full hit points and magic.
    */
   public void reset() {
      this.level = 0;
      this.experience = 0;
      this.score = 0L;
      this.strength = 10;
      this.vitality = 10;
      this.armor = 10;
      this.intelligence = 10;
      // With the base stats: maxHp is 10 * 9 = 90, maxMp is 10 * 3 = 30, attack is 10 and defense
      // is 10 / 2 = 5.
      this.maxHp = this.vitality * 9;
      this.maxMp = this.intelligence * 3;
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      this.attack = this.strength;
      this.defense = this.armor / 2;
   }

   /**
    * Writes the fields in a fixed order; readFrom mirrors it.
    */
   public void writeTo(DataOutputStream out) throws IOException {
      // Twelve big-endian ints and then a long, 56 bytes in all. Any change to the order or the
      // fields here must be matched in readFrom, or saved data will read shifted.
      out.writeInt(this.hp);
      out.writeInt(this.maxHp);
      out.writeInt(this.mp);
      out.writeInt(this.maxMp);
      out.writeInt(this.level);
      out.writeInt(this.experience);
      out.writeInt(this.strength);
      out.writeInt(this.vitality);
      out.writeInt(this.armor);
      out.writeInt(this.intelligence);
      out.writeInt(this.attack);
      out.writeInt(this.defense);
      out.writeLong(this.score);
   }

   public void readFrom(DataInputStream in) throws IOException {
      // A short stream throws EOFException partway through, and the fields read before that stay
      // changed.
      this.hp = in.readInt();
      this.maxHp = in.readInt();
      this.mp = in.readInt();
      this.maxMp = in.readInt();
      this.level = in.readInt();
      this.experience = in.readInt();
      this.strength = in.readInt();
      this.vitality = in.readInt();
      this.armor = in.readInt();
      this.intelligence = in.readInt();
      this.attack = in.readInt();
      this.defense = in.readInt();
      this.score = in.readLong();
   }
}
