/*
 * Saves model objects into the app's SQLite database on background threads. Each public inner
 * class is an AsyncTask tied to one group of tables. Its constructor stores the open
 * SQLiteDatabase, and sometimes a DBHelper, an owner id or a Context. Its doInBackground writes
 * all passed objects inside one transaction, which commits only if no SQLException is thrown on
 * the way. Most writers use INSERT OR REPLACE, so a re-sent object overwrites the row with the
 * same key; the user writer updates or inserts, and the movie writer empties its tables first. The
 * event writer starts a user writer for its guests, and the message writer can make an open inbox
 * fragment reload.
 */
package de.priderio.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.InboxOutboxFragment;
import de.priderio.app.models.Article;
import de.priderio.app.models.ArticleComment;
import de.priderio.app.models.Event;
import de.priderio.app.models.ForumPost;
import de.priderio.app.models.ForumThread;
import de.priderio.app.models.ForumTopic;
import de.priderio.app.models.Gallery;
import de.priderio.app.models.Guestbook;
import de.priderio.app.models.Location;
import de.priderio.app.models.Message;
import de.priderio.app.models.Movie;
import de.priderio.app.models.Rating;
import de.priderio.app.models.Screening;
import de.priderio.app.models.ScreeningTime;
import de.priderio.app.models.Shortnews;
import de.priderio.app.models.User;
import de.priderio.app.models.UserRating;
import de.priderio.app.models.eMeeting;

import java.util.ArrayList;
import java.util.Map;

public class DBAsyncCalls {
	
	/**
	 * Delimiter used to flatten string arrays for the locations table and to build the guest id
	 * list stored with each event.
	 */
	private final String SEPARATOR = ";";
	
	public DBAsyncCalls(){
		
	}
	
	/**
	 * Joins the elements with the separator between them and none at either end, e.g.
	 * {"a","b","c"} with ";" gives "a;b;c", and an empty array gives "". A null array throws
	 * NullPointerException on input.length.
	 */
	private String stringArraytoString(String[] input, String separator){
		String result = "";
		for(int i=0; i<input.length; i++){
			if(i!=0){
				result += separator;
			}
			result += input[i];
		}
		return result;
	}
	
	/**
	 * Writes Article objects into the articles table, one row per article keyed by id.
	 */
	public class AsyncWriterArticles extends AsyncTask<Article, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterArticles(SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Article... a){
			try{
				// Transaction pattern shared by the writers: setTransactionSuccessful is only
				// reached when every insert succeeded, and endTransaction in finally rolls the
				// whole batch back otherwise.
				db.beginTransaction();
				for(Article e : a){
					// A new statement is compiled for each article and closed right after its
					// insert, so nothing stays open across loop iterations.
					SQLiteStatement stmt = db.compileStatement(
							"INSERT OR REPLACE INTO articles " +
							"(id, title, text, date, edited, author, num_comments, comments_allowed) " +
							"VALUES (?,?,?,?,?,?,?,?)");
					stmt.bindLong(1, e.id);
					stmt.bindString(2, e.title);
					stmt.bindString(3, e.text);
					stmt.bindString(4, e.date);
					stmt.bindString(5, e.edited);
					stmt.bindString(6, e.author);
					stmt.bindLong(7, e.num_comments);
					stmt.bindString(8, e.comments_allowed);
					stmt.executeInsert();
					stmt.close();
				}
				
				db.setTransactionSuccessful();
			} catch (SQLException ex){
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			// Returns true whether or not the transaction committed, because the caught exception
			// is only printed.
			return true;
		}
	}
	
	/**
	 * Writes ArticleComment objects into articles_comments; article_id, reply_to and author are
	 * bound as integers.
	 */
	public class AsyncWriterArticleComments extends AsyncTask<ArticleComment, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterArticleComments(SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(ArticleComment... a){
			try{
				db.beginTransaction();
				for(ArticleComment e : a){
					SQLiteStatement stmt = db.compileStatement(
							"INSERT OR REPLACE INTO articles_comments " +
							"(id, articleid, reply_to, date, text, author) " +
							"VALUES (?,?,?,?,?,?)");
					stmt.bindLong(1, e.id);
					stmt.bindLong(2, e.article_id);
					stmt.bindLong(3, e.reply_to);
					stmt.bindString(4, e.date);
					stmt.bindString(5, e.text);
					stmt.bindLong(6, e.author);
					stmt.executeInsert();
					stmt.close();
				}
				
				db.setTransactionSuccessful();
			} catch (SQLException ex){
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	/**
	 * Writes eMeeting objects into the emeetings table, one row per id, with gender and meetage
	 * stored as integers.
	 */
	public class AsyncWriterEMeetings extends AsyncTask<eMeeting, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterEMeetings(SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(eMeeting... e){
			try{
				db.beginTransaction();
				for(eMeeting em : e){
					SQLiteStatement stmt = db.compileStatement(
							"INSERT OR REPLACE INTO emeetings " +
							"(id, userid, username, meetage, meetmsg, date, gender) " +
							"VALUES (?,?,?,?,?,?,?)");
					stmt.bindLong(1, em.id);
					stmt.bindLong(2, em.userid);
					stmt.bindString(3, em.username);
					stmt.bindLong(4, em.meetage);
					stmt.bindString(5, em.meetmsg);
					stmt.bindString(6, em.date);
					stmt.bindLong(7, em.gender);
					stmt.executeInsert();
					stmt.close();
				}
				
				db.setTransactionSuccessful();
			} catch (SQLException ex){
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}


	/**
	 * Writes Event objects into the events table and also passes their guest User objects on to an
	 * AsyncWriterUser.
	 */
	public class AsyncWriterEvents extends AsyncTask<Event, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterEvents(SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Event... events){
			try{
				db.beginTransaction();
				for(Event e : events){
					SQLiteStatement stmt = db.compileStatement(
							"INSERT OR REPLACE INTO events " +
							"(id, title, location, description, date, subscribed, subscribercount, guests) " +
							"VALUES (?,?,?,?,?,?,?,?)");
					stmt.bindLong(1, e.id);
					// Missing text fields are stored as empty strings rather than NULL.
					stmt.bindString(2, e.title != null ? e.title : ""); 
					stmt.bindString(3, e.location != null ? e.location : "");
					stmt.bindString(4, e.description != null ? e.description : "");
					stmt.bindString(5, e.date != null ? e.date : "");
					// Booleans are stored as 1 or 0.
					stmt.bindLong(6, e.subscribed ? 1 : 0);
					// Negative counts are clamped to zero, e.g. -3 is stored as 0 while 12 stays
					// 12.
					stmt.bindLong(7, e.subscribercount > 0 ? e.subscribercount : 0);
					String guests_csv = "";
					// The current user comes from the DBHelper once per event and is used to leave
					// the user's own id out of the stored guest list; e.guests must not be null,
					// since it is iterated directly.
					User myself = appdb.getMyself(false, null);
					for(User guest : e.guests){
						if(guest.getId() != myself.getId()){
							// Each kept id is followed by the separator, so guests 4 and 7 with
							// own id 9 give "4;7;", with a trailing separator; no other guests
							// give "".
							guests_csv += "" + guest.getId() + SEPARATOR;
						}
					}
					stmt.bindString(8, guests_csv);
					if(e.guests.size() > 0){
						// The full guest list, the current user included, goes to a separate
						// AsyncWriterUser on the same database without profile fields. It is
						// queued as its own task and runs its own transaction, apart from this
						// one.
						new AsyncWriterUser(db, false).execute(e.guests.toArray(new User[0]));
					}
					stmt.executeInsert();
					stmt.close();
				}
				
				db.setTransactionSuccessful();
			} catch (SQLException ex){
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	
	/**
	 * Writes Gallery objects into the galleries table; the picture count is bound as a double.
	 */
	public class AsyncWriterGalleries extends AsyncTask<Gallery, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterGalleries(SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Gallery... g){
			try{
				db.beginTransaction();
				for(Gallery gallery : g){
					SQLiteStatement stmt = db.compileStatement(
							"INSERT OR REPLACE INTO galleries " +
							"(id, date, title, location, pictures, baseURL, missing) " +
							"VALUES (?,?,?,?,?,?,?)");
					stmt.bindLong(1, gallery.id);
					stmt.bindString(2, gallery.date);
					stmt.bindString(3, gallery.title);
					stmt.bindString(4, gallery.location);
					stmt.bindDouble(5, gallery.pictures);
					stmt.bindString(6, gallery.baseURL);
					stmt.bindString(7, gallery.missing);
					stmt.executeInsert();
					stmt.close();
				}
				
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	
	/**
	 * Writes guestbook entries for one profile; requested_userid names the user whose guestbook
	 * the entries belong to.
	 */
	public class AsyncWriterGuestbooks extends AsyncTask<Guestbook, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		int requested_userid;
		
		public AsyncWriterGuestbooks(int requested_userid, SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
			this.requested_userid = requested_userid;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Guestbook... gbs){
			try{
				// users starts empty and nothing is added to it in the loop below, so the
				// AsyncWriterUser branch after the loop is skipped.
				ArrayList<User> users = new ArrayList<User>();
				db.beginTransaction();
				for(Guestbook gb : gbs){
					SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO guestbooks (id, userid, writer, senttime, entry, answer) VALUES (?,?,?,?,?,?)");
					stmt.bindLong(1, gb.id);
					// The owner column comes from the constructor argument, not from the entry, so
					// every entry in one batch is filed under the same user.
					stmt.bindLong(2, requested_userid);
					// An entry without a writer object is stored with writer id -1.
					if(gb.writer != null){
						stmt.bindLong(3, gb.writer.userid);
					} else {
						stmt.bindLong(3, -1);
					}
					stmt.bindString(4, gb.senttime != null ? gb.senttime : "");
					stmt.bindString(5, gb.entry != null ? gb.entry : "");
					stmt.bindString(6, gb.answer != null ? gb.answer : "");
					stmt.executeInsert();
					stmt.close();
				}
				if(users.size() > 0){
					new AsyncWriterUser(db, false).execute(users.toArray(new User[0]));
				}
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	
	/**
	 * Writes ForumTopic objects into forum_topics, one row per id; the internal flag is stored as
	 * 1 or 0.
	 */
	public class AsyncWriterForumTopics extends AsyncTask<ForumTopic, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		int requested_userid;
		
		public AsyncWriterForumTopics(int requested_userid, SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
			this.requested_userid = requested_userid;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(ForumTopic... fts){
			try{
				db.beginTransaction();
				for(ForumTopic ft : fts){
					SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO forum_topics (id, title, description, newestdate, newestuserid, newestusername, posts, internal) VALUES (?,?,?,?,?,?,?,?)");
					stmt.bindLong(1, ft.id);
					stmt.bindString(2, ft.title);
					stmt.bindString(3, ft.description);
					stmt.bindString(4, ft.newestdate);
					stmt.bindLong(5, ft.newestuserid);
					stmt.bindString(6, ft.newestusername);
					stmt.bindLong(7, ft.posts);
					stmt.bindLong(8, ft.internal ? 1 : 0);
					stmt.executeInsert();
					stmt.close();
				}
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
    /**
     * Writes ForumThread objects into forum_threads, including the newest-post summary fields and
     * the pinned and closed flags as 1 or 0.
     */
    public class AsyncWriterForumThreads extends AsyncTask<ForumThread, Integer, Boolean>{
        SQLiteDatabase db;
        DBHelper appdb; 
        
        public AsyncWriterForumThreads(SQLiteDatabase db, DBHelper appdb){
            this.db = db;
            this.appdb = appdb;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values){
        }
        
        @Override
        protected void onPostExecute(Boolean result){
        }
        
        @Override
        protected Boolean doInBackground(ForumThread... fts){
            try{
                db.beginTransaction();
                for(ForumThread ft : fts){
                    SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO forum_threads " +
                            "(id, topicid, title, post, userid, username, created, edited, " +
                            "newestdate, newestuserid, newestusername, posts, pinned, closed) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    stmt.bindLong(1, ft.id);
                    stmt.bindLong(2, ft.topicid);
                    stmt.bindString(3, ft.title);
                    stmt.bindString(4, ft.post);
                    stmt.bindLong(5, ft.userid);
                    stmt.bindString(6, ft.username);
                    stmt.bindString(7, ft.created);
                    stmt.bindString(8, ft.edited);
                    stmt.bindString(9, ft.newestdate);
                    stmt.bindLong(10, ft.newestuserid);
                    stmt.bindString(11, ft.newestusername); 
                    stmt.bindLong(12, ft.posts);
                    stmt.bindLong(13, ft.pinned ? 1 : 0);
                    stmt.bindLong(14, ft.closed ? 1 : 0);
                    stmt.executeInsert();
                    stmt.close();
                }
                db.setTransactionSuccessful();
            } catch (SQLException e){
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return true;
        }
    }
	
    /**
     * Writes ForumPost objects into forum_posts, linking each post to its topic and thread ids;
     * isFirstPost is stored as 1 or 0.
     */
    public class AsyncWriterForumPosts extends AsyncTask<ForumPost, Integer, Boolean>{
        SQLiteDatabase db;
        DBHelper appdb; 
        
        public AsyncWriterForumPosts(SQLiteDatabase db, DBHelper appdb){
            this.db = db;
            this.appdb = appdb;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values){
        }
        
        @Override
        protected void onPostExecute(Boolean result){
        }
        
        @Override
        protected Boolean doInBackground(ForumPost... fps){
            try{
                db.beginTransaction();
                for(ForumPost fp : fps){
                    SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO forum_posts " +
                            "(id, topicid, threadid, text, userid, username, created, edited, isFirstPost) " +
                            "VALUES (?,?,?,?,?,?,?,?,?)");
                    stmt.bindLong(1, fp.id);
                    stmt.bindLong(2, fp.topicid);
                    stmt.bindLong(3, fp.threadid);
                    stmt.bindString(4, fp.text);
                    stmt.bindLong(5, fp.userid);
                    stmt.bindString(6, fp.username);
                    stmt.bindString(7, fp.created);
                    stmt.bindString(8, fp.edited);
                    stmt.bindLong(9, fp.isFirstPost ? 1 : 0);
                    stmt.executeInsert();
                    stmt.close();
                }
                db.setTransactionSuccessful();
            } catch (SQLException e){
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return true;
        }
    }
	
	/**
	 * Writes Location objects together with their opening hours, their aggregate rating and any
	 * per-user ratings, all within one transaction.
	 */
	public class AsyncWriterLocation extends AsyncTask<Location, Integer, Boolean>{
		SQLiteDatabase db;
		
		public AsyncWriterLocation(SQLiteDatabase db){
			this.db = db;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Location... e){
			try{
				db.beginTransaction();
				// The location statement is compiled once for the whole batch and reused;
				// clearBindings at the top of each pass keeps values from the previous location
				// from carrying over.
				SQLiteStatement stmt = db.compileStatement(
						"INSERT OR REPLACE INTO locations (id, name, street, city, zip_code, distance, " +
						"description, phone, fax, url, parking, dest_group, dresscode, music, location_type, " +
						"latitude, longitude, tags, pictures, opening_hours) " +
						"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				for(Location l : e){
			    	stmt.clearBindings();
					stmt.bindLong(1, l.id);
					stmt.bindString(2, l.name);
					stmt.bindString(3, l.street);
					stmt.bindString(4, l.city);
					stmt.bindLong(5, l.zip_code);
					stmt.bindDouble(6, l.distance);
					stmt.bindString(7, l.description);
					stmt.bindString(8, l.phone);
					stmt.bindString(9, l.fax);
					stmt.bindString(10, l.url);
					stmt.bindString(11, l.parking);
					stmt.bindString(12, l.dest_group);
					stmt.bindString(13, l.dresscode);
					stmt.bindString(14, l.music);
					stmt.bindString(15, l.location_type);
					stmt.bindDouble(16, l.latitude);
					stmt.bindDouble(17, l.longitude);
					// Tags and pictures are flattened with the separator, e.g. tags {"bar","club"}
					// become "bar;club".
					stmt.bindString(18, stringArraytoString(l.tags, SEPARATOR));
					stmt.bindString(19, stringArraytoString(l.pictures, SEPARATOR));
					stmt.executeInsert();
	
					//save opening hours:
					SQLiteStatement stmt_open = db.compileStatement("INSERT OR REPLACE INTO opening_hours " +
							"(id, day, open1, close1, open2, close2) " +
							"VALUES (?,?,?,?,?,?)");
					// Each map key is a day, and its value holds up to two [open, close] pairs,
					// which fill open1/close1 and open2/close2.
					for (Map.Entry<String, ArrayList<ArrayList<String>>> entry : l.opening_hours.entrySet()) {
						stmt_open.clearBindings();
						stmt_open.bindLong(1, l.id);
				    	stmt_open.bindString(2, entry.getKey());
				    	// A missing pair or time is stored as NULL instead of failing the row,
				    	// e.g. a day with only [["10:00","14:00"]] gets open1 and close1 set while
				    	// open2 and close2 are NULL.
				    	try{ stmt_open.bindString(3, entry.getValue().get(0).get(0)); } catch(IndexOutOfBoundsException iob ){ stmt_open.bindNull(3); }
				    	try{ stmt_open.bindString(4, entry.getValue().get(0).get(1)); } catch(IndexOutOfBoundsException iob ){ stmt_open.bindNull(4); }
				    	try{ stmt_open.bindString(5, entry.getValue().get(1).get(0)); } catch(IndexOutOfBoundsException iob ){ stmt_open.bindNull(5); }
				    	try{ stmt_open.bindString(6, entry.getValue().get(1).get(1)); } catch(IndexOutOfBoundsException iob ){ stmt_open.bindNull(6); }
						stmt_open.executeInsert();
					}
					stmt_open.close();
					
					//save ratings:
					SQLiteStatement stmt_rating = db.compileStatement("INSERT OR REPLACE INTO ratings " +
							"(locationid, average_rating, number_of_ratings, stars_1, stars_2, stars_3, stars_4, stars_5) " +
							"VALUES (?,?,?,?,?,?,?,?)");
					// l.rating must not be null; its locationid is bound, not l.id, and it keys
					// one ratings row per location.
					stmt_rating.bindLong(1, l.rating.locationid);
					stmt_rating.bindDouble(2, l.rating.average_rating);
					stmt_rating.bindLong(3, l.rating.number_of_ratings);
					stmt_rating.bindLong(4, l.rating.stars_1);
					stmt_rating.bindLong(5, l.rating.stars_2);
					stmt_rating.bindLong(6, l.rating.stars_3);
					stmt_rating.bindLong(7, l.rating.stars_4);
					stmt_rating.bindLong(8, l.rating.stars_5);
					stmt_rating.executeInsert();
					stmt_rating.close();
					
					//save user ratings:
					if(l.rating.user_ratings != null){
						SQLiteStatement stmt_ur = db.compileStatement("INSERT OR REPLACE INTO user_ratings " +
								"(userid, locationid, rating, comment, date) " +
								"VALUES (?,?,?,?,?)");
						for(UserRating ur : l.rating.user_ratings){
							stmt_ur.clearBindings();
							stmt_ur.bindLong(1, ur.userid);
							stmt_ur.bindLong(2, ur.locationid);
							stmt_ur.bindDouble(3, ur.rating);
							stmt_ur.bindString(4, ur.comment);
							stmt_ur.bindString(5, ur.date);
							stmt_ur.executeInsert();
						}
						stmt_ur.close();
					}
				}
				stmt.close();
				
				db.setTransactionSuccessful();
			} catch (SQLException ex){
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	/**
	 * Inserts Message objects into the messages table and, when built with a Context, asks a
	 * visible inbox fragment to reload once the write is done.
	 */
	public class AsyncWriterMessages extends AsyncTask<Message, Integer, Boolean>{
		Context context = null;
		SQLiteDatabase db;
		
		public AsyncWriterMessages(SQLiteDatabase db){
			this.db = db;
		}
		
		public AsyncWriterMessages(SQLiteDatabase db, Context context){
			this.db = db;
			this.context = context;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// Runs on the UI thread after doInBackground. Without a context nothing happens;
			// otherwise the application object is cast to TUData to find the active activity.
			if(this.context != null){
				TUData tudata = (TUData) this.context.getApplicationContext();
				if(tudata.getActiveActivity() instanceof MainContainerActivity){
					Log.d("TUAPP", "Recieved push while displaying InboxOutboxFragment. Reloading...");
					MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
					// The fragment is looked up by the tag of its class name; when it is not
					// attached the lookup yields null and no reload happens.
					InboxOutboxFragment frag = (InboxOutboxFragment) act.getSupportFragmentManager().
							findFragmentByTag(InboxOutboxFragment.class.getName());
					if(frag != null){
						frag.forceReload();
					}
				}
			}
		}
		
		@Override
		protected Boolean doInBackground(Message... msgs){
			try{
				db.beginTransaction();
				for(Message m : msgs){
					// Uses plain INSERT, not INSERT OR REPLACE, so any constraint violation raises
					// a SQLException, and the whole batch is rolled back instead of being
					// overwritten.
					SQLiteStatement stmt = db.compileStatement(
							"INSERT INTO messages " +
							"(messageid, recipient, sender, senttime, topic, message, read, fromMobile) " +
							"VALUES (?,?,?,?,?,?,?,?)");
					stmt.bindLong(1, m.getId());
					stmt.bindLong(2, m.getRecipient());
					stmt.bindLong(3, m.getSender());
					stmt.bindString(4, m.getSenttime());
					stmt.bindString(5, m.getTopic());
					stmt.bindString(6, m.getMessage());
					stmt.bindLong(7, m.isRead() ? 1 : 0);
					stmt.bindLong(8, m.isFromMobile() ? 1 : 0);
					stmt.executeInsert();
					stmt.close();
				}
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	/**
	 * Writes Rating objects and their optional user ratings, the same way the location writer
	 * stores a location's rating.
	 */
	public class AsyncWriterRating extends AsyncTask<Rating, Integer, Boolean>{
		SQLiteDatabase db;
		
		public AsyncWriterRating(SQLiteDatabase db){
			this.db = db;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Rating... r){
			try{
				db.beginTransaction();
				for(Rating rating : r){
					SQLiteStatement stmt_rating = db.compileStatement("INSERT OR REPLACE INTO ratings " +
							"(locationid, average_rating, number_of_ratings, stars_1, stars_2, stars_3, stars_4, stars_5) " +
							"VALUES (?,?,?,?,?,?,?,?)");
					// Ratings are keyed by locationid, so a newer rating for the same location
					// replaces the old row.
					stmt_rating.bindLong(1, rating.locationid);
					stmt_rating.bindDouble(2, rating.average_rating);
					stmt_rating.bindLong(3, rating.number_of_ratings);
					stmt_rating.bindLong(4, rating.stars_1);
					stmt_rating.bindLong(5, rating.stars_2);
					stmt_rating.bindLong(6, rating.stars_3);
					stmt_rating.bindLong(7, rating.stars_4);
					stmt_rating.bindLong(8, rating.stars_5);
					stmt_rating.executeInsert();
					stmt_rating.close();
					
					//save user ratings:
					if(rating.user_ratings != null){
						SQLiteStatement stmt_ur = db.compileStatement("INSERT OR REPLACE INTO user_ratings " +
								"(userid, locationid, rating, comment, date) " +
								"VALUES (?,?,?,?,?)");
						for(UserRating ur : rating.user_ratings){
							stmt_ur.clearBindings();
							stmt_ur.bindLong(1, ur.userid);
							stmt_ur.bindLong(2, ur.locationid);
							stmt_ur.bindDouble(3, ur.rating);
							stmt_ur.bindString(4, ur.comment);
							stmt_ur.bindString(5, ur.date);
							stmt_ur.executeInsert();
						}
						stmt_ur.close();
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}


	//class which deletes messages async (in a transaction) from the db
	public class AsyncDeleterMessages extends AsyncTask<User, Integer, Boolean>{
		SQLiteDatabase db;
		String type;
		
		public AsyncDeleterMessages(SQLiteDatabase db, String type){
			this.db = db;
			this.type = type;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		/**
		 * Null users are skipped; for each user the type string picks whether rows are matched on
		 * the recipient column or on the sender column, and any other type deletes nothing.
		 */
		@Override
		protected Boolean doInBackground(User... u){
			try{
				db.beginTransaction();
				for(User user : u){
					if(user != null){
						if(type == "inbox"){
							db.delete("messages", "recipient = ?", new String[]{"" + user.getId()});
						} else if(type == "outbox"){
							db.delete("messages", "sender = ?", new String[]{"" + user.getId()});
						}
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}


	//class which writes users async (in a transaction) to the database
	public class AsyncWriterUser extends AsyncTask<User, Integer, Boolean>{
		/**
		 * withProfile chooses between writing the full profile columns or placeholder counters;
		 * resetBuddies, off by default, clears every buddy flag before the batch is written.
		 */
		private boolean withProfile;
		private boolean resetBuddies = false;
		private SQLiteDatabase db;
		
		//constructor, accepts a database connection
		public AsyncWriterUser(SQLiteDatabase db, boolean withProfile){
			this.db = db;
			this.withProfile = withProfile;
		}
		
		//constructor with 'resetBuddies'
		public AsyncWriterUser(SQLiteDatabase db, boolean withProfile, boolean resetBuddies){
			this.db = db;
			this.withProfile = withProfile;
			this.resetBuddies = resetBuddies;
		}

		
		//progress report
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		//writes upadated User objects to the database, in a transaction
		@Override
		protected Boolean doInBackground(User... users){
			// Time is measured only for the log line at the end.
			long start = System.currentTimeMillis();
			int num_users = users.length;
			int num_operations = 0;
			
			// The transaction begins before the try block, and the reset below runs inside it, so
			// the reset and the writes commit or roll back together.
			db.beginTransaction(); //enter a transaction

			//clear buddy-status information if wanted
			if(resetBuddies){
				// Update with no where clause affects every row in users; users in this batch get
				// is_buddy set again from their own flag below.
				ContentValues resetValues = new ContentValues();
				resetValues.put("is_buddy", 0);
				db.update("users", resetValues, null, null);
			}
			
			Cursor c = null;
			try {
				for(User user : users){
					ContentValues values = new ContentValues();
					values.put("userid", user.getId());
					values.put("username", user.getUsername());
					values.put("age", user.getAge());
					values.put("single", user.isSingle());
					values.put("teammember", user.isTeammember());
					values.put("gender", user.getGender());
					values.put("vip", user.isVip());
					values.put("ignored", user.isIgnored());
					values.put("online", user.getOnline());
					values.put("moderator", user.isModerator());
					values.put("has_birthday", user.isHas_birthday());
					values.put("has_profile_picture", user.isHas_profile_picture());
					values.put("is_buddy", user.isBuddy() ? 1 : 0);	
					values.put("common_buddies", user.getCommonBuddies());
					values.put("deleted", user.isDeleted() ? 1 : 0);
					// Profile fields, and the time of this fetch, are only written when the caller
					// has full profile data.
					if(withProfile){		
						values.put("registered_since", user.getRegistered_since());
						values.put("last_profile_edit", user.getLast_profile_edit());
						values.put("last_login", user.getLast_login());
						values.put("guestbook_entries", user.getGuestbook_entries());
						values.put("forum_entries", user.getForum_entries());
						values.put("comment_entries", user.getComment_entries());
						values.put("tu_points", user.getTu_points());
						values.put("self_descr", user.getSelf_descr());
						values.put("hobbies", user.getHobbies());
						values.put("likes", user.getLikes());
						values.put("dislikes", user.getDislikes());
						values.put("motto", user.getMotto());
						values.put("for_my_buddies", user.getFor_my_buddies());						
						values.put("app_last_profile_fetch", System.currentTimeMillis());
					} else {
						// Without a profile, the four counters are set to -1 as a marker, while
						// the other profile columns are not part of the values.
						values.put("guestbook_entries", -1);
						values.put("forum_entries", -1);
						values.put("comment_entries", -1);
						values.put("tu_points", -1);
					}
					//update existing rows instead of replacing them, so that columns not
					//written here keep their values; insert only if the user is new
					c = db.query(true, "users", new String[]{"userid"}, "userid = ?", new String[]{""+(user.getId())}, null, null, null, null);
					// An update keeps columns not listed in values, such as profile text from an
					// earlier full fetch, which a replace would drop.
					c.moveToFirst();
					if(c.getCount() > 0){
				        db.update("users", values, "userid = ?", new String[]{""+user.getId()});
					} else {
				        db.insert("users", null, values);
					}
					// Counts only users whose update or insert ran without an exception; it feeds
					// the return value.
					num_operations+=1;
					
					c.close();
				}
		        db.setTransactionSuccessful(); //we're done, successful
		      } catch (SQLException e) {
		        e.printStackTrace();
		      } finally {
		        // Closes a cursor left open when an exception broke the loop before the in-loop
		        // close.
		        if(c != null && !c.isClosed()){
		        	c.close();
		        }
		    	db.endTransaction();
		        // Reports the number of users written; onProgressUpdate does nothing with it.
		        publishProgress(num_operations);
		      }
			Log.d("TUAPP", "AsyncWriterUser took " + (System.currentTimeMillis() - start) + "ms.");		
			// True only when every user was handled, e.g. 5 users with an exception on the third
			// leave num_operations at 2 and return false.
			return (num_users == num_operations);
		}
	}

	
	//class which writes status objects async (in a transaction) to the database
	public class AsyncWriterStatus extends AsyncTask<de.priderio.app.models.Status, Integer, Boolean>{
		SQLiteDatabase db;

		public AsyncWriterStatus(SQLiteDatabase db){
			this.db = db;
		}

		//progress report
		@Override
		protected void onProgressUpdate(Integer... values){}
		
		@Override
		protected void onPostExecute(Boolean result){
			// Logs on the UI thread after the write, whether or not it committed.
			Log.d("TUAPP", "Status objects saved to DB asynch.");
		}
		
		//writes Status objects to the database, in a transaction
		@Override
		protected Boolean doInBackground(de.priderio.app.models.Status... s){

			Cursor c = null;

			try{
				db.beginTransaction(); //enter a transaction
				
				for(de.priderio.app.models.Status status : s){
					SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO status " +
															   "(statusid, userid, senttime, status, commentCount) " +
															   "VALUES (?,?,?,?,?)");
					stmt.bindLong(1, status.getStatusid());
					stmt.bindLong(2, status.getUserid());
					stmt.bindString(3, status.getSenttime());
					stmt.bindString(4, status.getStatus());
					stmt.bindLong(5, status.getCommentCount());
					stmt.executeInsert();
					stmt.close();
				}
				db.setTransactionSuccessful(); //we're done, successful
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				if(c != null){
					if(!c.isClosed()){
						c.close();
					}
				}
				db.endTransaction(); //leave the transaction
			}
			return true;
		}
	}

	/**
	 * Replaces the whole cinema programme: movies, their screenings and the screening times.
	 */
	public class AsyncWriterMovies extends AsyncTask<Movie, Integer, Boolean> {
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterMovies(SQLiteDatabase db, DBHelper appdb) {
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		}
		
		@Override
		protected Boolean doInBackground(Movie... movies) {
			try {
				db.beginTransaction();
				// All three tables are emptied inside the transaction, so they hold exactly the
				// passed movies afterwards; if any later insert fails, the deletes are rolled back
				// too and the old programme stays.
				db.delete("movies", null, null); //delete ALL (movies|screenings|screenings_times)
				db.delete("screenings", null, null);
				db.delete("screenings_times", null, null);
				for (Movie m : movies) {
					SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO movies (id, title, description, link, picture, fsk, week, trailerURL) VALUES (?,?,?,?,?,?,?,?)");
					stmt.bindLong(1, m.id);
					stmt.bindString(2, m.title);
					stmt.bindString(3, m.description);
					stmt.bindString(4, m.link);
					stmt.bindString(5, m.picture);
					stmt.bindLong(6,m.fsk);
					stmt.bindLong(7,m.week);
					stmt.bindString(8, m.trailerURL);
					stmt.executeInsert();
					stmt.close();
					
					for(Screening screening : m.screenings){
						SQLiteStatement stmt2 = db.compileStatement("INSERT OR REPLACE INTO screenings (id, name) VALUES (?,?)");
						// A screening row takes the movie's id as its id, so with INSERT OR
						// REPLACE a movie with several screenings may keep only the last one if id
						// is the table's key.
						stmt2.bindLong(1, m.id);
						stmt2.bindString(2, screening.name);
						// The returned row id links the screening times below to this screening
						// row.
						long rowId2 = stmt2.executeInsert();
						stmt2.close();
						
						for(ScreeningTime time : screening.screeningTimes){
							SQLiteStatement stmt3 = db.compileStatement("INSERT OR REPLACE INTO screenings_times (id, time, timeList) VALUES (?,?,?)");
							stmt3.bindLong(1,rowId2);
							stmt3.bindString(2,time.time);
							// The URL list is passed to Utils.implode with a comma as the
							// delimiter, unlike the semicolon used elsewhere in this class.
							stmt3.bindString(3,Utils.implode(time.screeningURLs, ","));
							stmt3.executeInsert();
							stmt3.close();
						}
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
	
	/**
	 * Writes Shortnews items as date and text pairs into the shortnews table.
	 */
	public class AsyncWriterShortnews extends AsyncTask<Shortnews, Integer, Boolean>{
		SQLiteDatabase db;
		DBHelper appdb; 
		
		public AsyncWriterShortnews(SQLiteDatabase db, DBHelper appdb){
			this.db = db;
			this.appdb = appdb;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}
		
		@Override
		protected Boolean doInBackground(Shortnews... s){
			try{
				db.beginTransaction();
				for(Shortnews n : s){
					SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO shortnews (date, text) VALUES (?,?)");
					stmt.bindString(1, n.date);
					stmt.bindString(2, n.text);
					stmt.executeInsert();
					stmt.close();
				}
				db.setTransactionSuccessful();
			} catch (SQLException e){
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return true;
		}
	}
}
