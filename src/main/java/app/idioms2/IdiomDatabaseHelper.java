/*
 * Reads and writes a prebuilt SQLite file holding idioms, categories, quizzes and last-visited
 * lessons, copying rows into Idiom, Category and Quiz objects. onCreate and onUpgrade do nothing,
 * so the tables must already exist in the file the helper opens. Methods get the database through
 * the helper, run their SQL, copy rows out and close the database again.
 */
package app.idioms2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import model.Category;
import model.Idiom;
import model.Quiz;

public class IdiomDatabaseHelper extends SQLiteOpenHelper {

    public IdiomDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The version argument is ignored and 1 is always passed, so a different value never
        // triggers onUpgrade.
        super(context, name, factory, 1);
    }

    /**
     * Nothing is created here, so an empty file stays empty and later queries fail on missing
     * tables.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void removeLastVisit(String objectName, int iLastID) {
        String query = "DELETE FROM LastVisits WHERE Topic=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{String.valueOf(objectName)});
        db.close();
    }

    public void saveLastVisit(String objectName, int iLastID) {
        String query = "DELETE FROM LastVisits WHERE Topic=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{String.valueOf(objectName)});
        // Delete then insert leaves one row for the topic; the topic is bound as a parameter,
        // while the int id is joined into the SQL text.
        query = "INSERT INTO LastVisits (Topic, LessonID) VALUES(?, " + iLastID + ")";
        db.execSQL(query, new Object[]{String.valueOf(objectName)});
        db.close();
    }

    public int getLastLesson(String objectName) {
        // Stays -1 when the topic has no row; with several rows, only the first is read.
        int iLastID = -1;
        String s = "SELECT LessonID FROM LastVisits" + " WHERE Topic = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(s, new String[]{String.valueOf(objectName)});
        if (cursor.moveToNext())
            iLastID = cursor.getInt(0);
        cursor.close();
        db.close();
        return iLastID;
    }

    public void setFavorite(int idiomID, boolean isFavorite) {
        // ^val^ becomes 1 or 0 and the row is matched by ROWID: id 42 with true runs UPDATE Idioms
        // SET favorite = 1 WHERE ROWID = 42.
        String query = "UPDATE Idioms SET favorite = ^val^ WHERE ROWID = " + idiomID ;
        query = query.replace("^val^", isFavorite ? "1" : "0");
        // Any failure is swallowed, so callers get no sign that the update did not happen.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
            db.close();
        } catch (Exception ignored) {
        }
    }

    public ArrayList<Category> getMainCategories() {
        ArrayList<Category> categoryList = new ArrayList<Category>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT CatID, CatName FROM Categories WHERE MenuID = 1 ORDER BY CatName ASC";

        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Category objCategory = new Category(cursor.getInt(0), cursor.getString(1));
            categoryList.add(objCategory);
        }

        cursor.close();
        db.close();
        return categoryList;
    }

    public ArrayList<Category> getSecondaryCategories() {
        ArrayList<Category> categoryList = new ArrayList<Category>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike the main list, two menu ids are merged and ordered by CatID, not by name.
        String query = "SELECT CatID, CatName FROM Categories WHERE MenuID = 6 OR MenuID = 7 ORDER BY CatID ASC";

        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Category objCategory = new Category(cursor.getInt(0), cursor.getString(1));
            categoryList.add(objCategory);
        }

        cursor.close();
        db.close();
        return categoryList;
    }

    public ArrayList<Idiom> getNonSelfDefinedIdioms() {
        String query = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms";
        // Keeps categories up to 160, with a null CatID counted as 0. Drops idioms whose
        // definition contains the idiom text, since LIKE matches ASCII letters case-insensitively.
        // A null Define makes the NOT LIKE test null, so that row is dropped too.
        query = query + " WHERE IFNULL(CatID,0) <= 160 AND NOT Define LIKE '%' || Idiom || '%'";

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Idiom> idiomList = new ArrayList<Idiom>();
        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            // Column order matches the Idiom constructor: id, category, idiom, definition, example
            // and favorite flag, with a null favorite read as "0".
            Idiom objIdiom = new Idiom(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            idiomList.add(objIdiom);
        }

        cursor.close();
        db.close();
        return idiomList;
    }

    public ArrayList<Idiom> getIdiomsByFilter(int filter) {
        String query;
        // 99999 selects rows with favorite = 1, 99990 selects every row with CatID up to 160
        // sorted by idiom, and any other value is matched as a CatID.
        if (filter == 99999)
            query = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms WHERE favorite = 1";
        else if (filter == 99990)
            query = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms WHERE IFNULL(CatID,0) <= 160 ORDER BY Idiom ASC";
        else
            query = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms WHERE CatID = " + filter;

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Idiom> idiomList = new ArrayList<Idiom>();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Idiom objIdiom = new Idiom(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            idiomList.add(objIdiom);
        }

        cursor.close();
        db.close();
        return idiomList;
    }

    public ArrayList<Idiom> getCategory200Idioms() {
        return getIdiomsByFilter(200);
    }

    public ArrayList<Idiom> getCategory201Idioms() {
        return getIdiomsByFilter(201);
    }

    public ArrayList<Quiz> getQuizzes(int catID) {
        String query = "SELECT QuizID, CatID, Content, Answer FROM Quizzes WHERE CatID = " + catID;

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Quiz> quizzes = new ArrayList<Quiz>();
        Cursor cursor = db.rawQuery(query, null);
        int i = 0;
        while (cursor.moveToNext()) {
            i++;
            // Quiz takes CatID before QuizID, the reverse of the SELECT order; number counts
            // quizzes from 1 in cursor order.
            Quiz objQuiz = new Quiz(cursor.getInt(1), cursor.getInt(0), cursor.getString(2));
            objQuiz.answer = cursor.getString(3);
            objQuiz.number = i;

            //lay quiz detail
            Cursor cursorDetailQuiz = db.rawQuery("SELECT Content, Code FROM QuizDetail WHERE QuizID = " + cursor.getInt(0), null);
            // Each detail row fills options A to D by its Code letter, matched case-insensitively;
            // other codes are ignored, and a repeated code overwrites the earlier text.
            while (cursorDetailQuiz.moveToNext()) {
                if (cursorDetailQuiz.getString(1).toLowerCase().equalsIgnoreCase("a"))
                    objQuiz.optionA = cursorDetailQuiz.getString(0);
                else if (cursorDetailQuiz.getString(1).toLowerCase().equalsIgnoreCase("b"))
                    objQuiz.optionB = cursorDetailQuiz.getString(0);
                else if (cursorDetailQuiz.getString(1).toLowerCase().equalsIgnoreCase("c"))
                    objQuiz.optionC = cursorDetailQuiz.getString(0);
                else if (cursorDetailQuiz.getString(1).toLowerCase().equalsIgnoreCase("d"))
                    objQuiz.optionD = cursorDetailQuiz.getString(0);
            }
            cursorDetailQuiz.close();
            //end lay quiz detail

            quizzes.add(objQuiz);
        }

        cursor.close();
        db.close();

        // Flags the final quiz; when catID has no quizzes, get(-1) throws
        // IndexOutOfBoundsException after the database is already closed.
        quizzes.get(quizzes.size() - 1).isLast = true;
        return quizzes;
    }

    public Idiom getRandomIdiom() {
        Idiom idiom = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Idiom> idioms = new ArrayList<>();

        //get random id
        String sql = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms WHERE ROWID = (abs(random()) % (SELECT (SELECT max(ROWID) FROM Idioms)+1)) AND TRIM(IFNULL(Define,'')) != ''";
        // The first query compares ROWID with abs(random()) modulo (max ROWID + 1), so with max
        // 500 the target is 0 to 500. It finds a row only if that ROWID exists and its trimmed
        // Define is not empty.
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            idiom = new Idiom(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            break;
        }

        cursor.close();

        // On a miss, the fallback picks any row at random without the Define check; an empty
        // Idioms table leaves idiom null.
        if (idiom == null) {
            sql = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms ORDER BY RANDOM() LIMIT 1";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                idiom = new Idiom(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5));
                break;
            }
            cursor.close();
        }
        //end get random id

        db.close();

        return idiom;
    }
}
