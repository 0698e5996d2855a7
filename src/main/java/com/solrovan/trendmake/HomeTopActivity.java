/*
 * Builds the app's home screen. On create it reads customer rows and topic/image rows from a local
 * SQLite table by type, shows the first customer title as a user ID, and wires many buttons: some
 * open other screens, some confirm and then launch external intents (browser, dialer, maps,
 * messaging, sharing, mail), and one toggles a user menu. InitSetting runs at create and again on
 * restart. It recounts unread topics against the "read_info" preferences, reloads type-2 rows and
 * their stored PNG bitmaps, and rebuilds the ViewPager adapter. onStop clears the page image and
 * recycles those bitmaps, so they are reloaded only when onRestart calls InitSetting again.
 */
package com.solrovan.trendmake;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") public class HomeTopActivity extends Activity {

	/**
	 * Assigned by the SectionsPagerAdapter constructor and used by instantiateItem, so an adapter
	 * must be constructed before any page is inflated.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Static, so each InitSetting call reassigns it to the pager of the instance that ran it most
	 * recently.
	 */
	static ViewPager mViewPager;
	/**
	 * Filled only by setArticleArray(1); title i and post date i together form the key that
	 * TopicsInfoSetting looks up in the read preferences.
	 */
	String[] topicsTitleArray;
	String[] topicsPostDateArray;
	/**
	 * The image arrays are filled by setArticleArray for any type other than 1 and stay
	 * index-aligned, one entry per row in _id order.
	 */
	String[] imageTitleArray;
	String[] imagePostDateArray;
	String[] imageImageArray;
	String[] imageIdArray;
	String[] imageContentArray;
	String[] imageStartArray;
	String[] imageEndArray;
	/**
	 * The customer arrays are filled by setArticleCustomerArray in the order the query returns
	 * rows.
	 */
	String[] customerTitleArray;
	String[] customerPostDateArray;
	String[] customerContentArray;
	String[] customerImageArray;
	String[] customerStartArray;
	String[] customerEndArray;
	/**
	 * Holds one bitmap per type-2 row whose image column is neither empty nor the text "null", so
	 * its indexes need not line up with imageIdArray; onStop recycles it and sets it to null.
	 */
	Bitmap[] imageBitmapArray;
	/**
	 * Its length sets the pager's page count (here 1), and each entry selects a page's drawable in
	 * instantiateItem; code 1 maps to top_main_01.
	 */
	int[] intImageArray = { 1 };
	/**
	 * Starts at "0" and is overwritten by setStampActivePoint with column 1 of each row read, so
	 * the last row wins.
	 */
	String stampActivePoint = "0";
	/**
	 * Points at the ImageView of the page created most recently; onStop clears its drawable.
	 */
	ImageView topMain;
	SectionsPagerAdapter mSectionsPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before InitSetting, because InitSetting and the listeners below
		// look up views by id.
		setContentView(R.layout.home_top);
		// 初期情報設定
		InitSetting();
		// 顧客分布取得
		setArticleCustomerArray(Integer.parseInt(getString(R.string.type_customer)));
		// The array stays null when the query throws and is empty when no row has the customer
		// type; either case shows the no-topics toast instead of the user ID.
		if (customerTitleArray == null || customerTitleArray.length == 0) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		} else {
			TextView userId = (TextView) this.findViewById(R.id.customer_id);
			// Only the first row's title is shown; any further customer rows are ignored here.
			userId.setText("ユーザーID：" + customerTitleArray[0]);// 表示
		}

		// The middle buttons for topics, coupon, stamp and website start the same screens as the
		// matching footer buttons and menu items further down.
		ImageButton topBtnTopics = (ImageButton) this.findViewById(R.id.top_middle_btn_topics);// トピックイメージ
		topBtnTopics.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// トピック
				Intent intent = new Intent(HomeTopActivity.this, TopicsListActivity.class);
				startActivity(intent);
			}
		});

		ImageButton topBtnCoupon = (ImageButton) this.findViewById(R.id.top_middle_btn_coupon);// クーポンイメージ
		topBtnCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// クーポン
				Intent intent = new Intent(HomeTopActivity.this, CouponActivity.class);
				startActivity(intent);
			}
		});

		ImageButton topBtnCampaign = (ImageButton) this.findViewById(R.id.top_middle_btn_campaign);// キャンペーンイメージ
		topBtnCampaign.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// キャンペーン
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_web));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.salon-site.example/publics/index/15/"));
						startActivity(intent);
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		ImageButton topBtnStamp = (ImageButton) this.findViewById(R.id.top_middle_btn_stamp);// スタンプイメージ
		topBtnStamp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// スタンプ
				Intent intent = new Intent(HomeTopActivity.this, StampTableActivity.class);
				startActivity(intent);
			}
		});

		ImageButton topBtnBlog = (ImageButton) this.findViewById(R.id.top_middle_btn_blog);// ブログイメージ
		topBtnBlog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ブログ
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_web));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.salon-site.example/publics/index/33/"));
						startActivity(intent);
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		ImageButton topBtnWebSite = (ImageButton) this.findViewById(R.id.top_middle_btn_website);// ホームページイメージ
		topBtnWebSite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ホームページ
				Intent intent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				startActivity(intent);
			}
		});

		ImageButton topBtnTel = (ImageButton) this.findViewById(R.id.top_middle_btn_tel);// 電話アイコンイメージ
		topBtnTel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 電話
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_tell));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL opens the dialer with the number filled in and leaves
						// placing the call to the user.
						Uri uri = Uri.parse("tel:" + getString(R.string.tel_no));
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		// 会社案内
		ImageButton btnTopInfo = (ImageButton) this.findViewById(R.id.top_info);
		btnTopInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_map));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Google Mapsアプリがインストール済みかチェック
							String address = getString(R.string.address); // 住所
							String googleMapPackageName = "com.google.android.apps.maps";
							// Used only as an existence check: it throws NameNotFoundException
							// when the maps package is absent, which jumps to the store fallback
							// below.
							HomeTopActivity.this.getPackageManager().getApplicationInfo(googleMapPackageName, PackageManager.GET_META_DATA);
							Intent googleMapIntent = new Intent();
							googleMapIntent.setAction(Intent.ACTION_VIEW);
							// The geo URI with coordinates 0,0 and a q parameter asks the maps app
							// to search for the address string from resources.
							googleMapIntent.setData(Uri.parse("geo:0,0?q=" + address));
							HomeTopActivity.this.startActivity(googleMapIntent);

						} catch (PackageManager.NameNotFoundException e) {
							// 動作保証外
							try {
								// Google Playにあるかチェック
								Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.maps"));
								// If no installed app handles the market scheme,
								// ActivityNotFoundException is thrown and the store's web page is
								// opened in the browser instead.
								startActivity(intent1);
							} catch (android.content.ActivityNotFoundException anfe) {
								// Google Play自体がインストールされていない(タブレット端末の場合)
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.maps"));
								startActivity(intent);
							}
						}
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		// LINEボタン
		ImageButton btnLine = (ImageButton) this.findViewById(R.id.friend_bn_line);
		btnLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pre-check shows a toast and returns before any dialog, so the store
				// fallbacks in the positive handler run only if the package is gone by the time
				// the user confirms.
				if (!appInstalledOrNot("jp.naver.line.android")) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_line));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Builds the share text as the intro line, CRLF, the Android label and
							// URL, CRLF, then the iOS label and URL.
							String strText = getString(R.string.introduction_str) + "\r\n"
									+ getString(R.string.introduction_str_android);
							strText = strText + getString(R.string.introduction_url);
							strText = strText + "\r\n" + getString(R.string.introduction_str_ios);
							strText = strText + getString(R.string.introduction_url_ios);
							try {
								// The text is URL-encoded because it is put into the path of the
								// app's msg/text URI. UTF-8 is always supported in Java, so the
								// empty catch is not reached in practice.
								strText = URLEncoder.encode(strText, "utf-8");
							} catch (UnsupportedEncodingException e) {
								;
							}
							// LINEアプリがインストールされているか
							String packageName = "jp.naver.line.android";
							// This is the same existence check as the maps handler, with the same
							// store fallbacks if the package is missing.
							getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

							Intent lineIntent = new Intent();
							lineIntent.setAction(Intent.ACTION_VIEW);
							lineIntent.setData(Uri.parse("line://msg/text/" + strText));
							startActivity(lineIntent);

						} catch (PackageManager.NameNotFoundException e) {
							// 動作保証外
							try {
								// Google Playにあるかチェック
								Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "jp.naver.line.android"));
								startActivity(intent1);
							} catch (android.content.ActivityNotFoundException anfe) {
								// Google Play自体がインストールされていない(タブレット端末の場合)
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "jp.naver.line.android"));
								startActivity(intent);
							}
						}
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		// Facebookボタン
		ImageButton btnFacebook = (ImageButton) this.findViewById(R.id.friend_bn_facebook);
		btnFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!appInstalledOrNot("com.facebook.katana")) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_facebook));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the introduction URL is shared here, not the full text. setPackage
						// limits the send to that one package, and ActivityNotFoundException leads
						// to the store fallbacks.
						String strText = getString(R.string.introduction_url);
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						intent.setPackage("com.facebook.katana");

						try {
							startActivity(intent);
						} catch (android.content.ActivityNotFoundException anfe) {
							try {
								// Google Playにあるかチェック
								Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.facebook.katana"));
								startActivity(intent1);
							} catch (android.content.ActivityNotFoundException anf) {
								// Google Play自体がインストールされていない(タブレット端末の場合)
								Intent intent1 = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=" + "com.facebook.katana"));
								startActivity(intent1);
							}
						}
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();

			}
		});

		// ツイッターボタン
		ImageButton btnTwitter = (ImageButton) this.findViewById(R.id.friend_bn_twitter);
		btnTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!appInstalledOrNot("com.twitter.android")) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_twitter));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text matches the messaging share, but it is not encoded because it
						// travels as an intent extra, not inside a URI.
						String strText = getString(R.string.introduction_str) + "\r\n"
								+ getString(R.string.introduction_str_android);
						strText = strText + getString(R.string.introduction_url);
						strText = strText + "\r\n" + getString(R.string.introduction_str_ios);
						strText = strText + getString(R.string.introduction_url_ios);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						PackageManager pm = getPackageManager();
						// Lists every activity that accepts a plain-text send. The loop starts the
						// first one whose activity class name contains the searched string, as an
						// explicit component. If none matches, the click does nothing.
						List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);

						for (int i = 0, resInfoSize = resInfoList.size(); i < resInfoSize; i++) {
							ResolveInfo ri = resInfoList.get(i);
							if (ri.activityInfo.name.contains("twitter")) {
								intent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
								startActivity(intent);
								break;
							}
						}
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();

			}
		});

		// メールボタン
		ImageButton btnMail = (ImageButton) this.findViewById(R.id.friend_bn_mail);
		btnMail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.dialog_message_mail));

				String btnOk = getString(R.string.dialog_ok);
				String btnNg = getString(R.string.dialog_ng);
				builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strTitle = getString(R.string.mail_title);
						String strText = getString(R.string.introduction_str) + "\r\n"
								+ getString(R.string.introduction_str_android);
						strText = strText + getString(R.string.introduction_url);
						strText = strText + "\r\n" + getString(R.string.introduction_str_ios);
						strText = strText + getString(R.string.introduction_url_ios);
						String address = "";
						// With address empty the URI has no recipient, so the user fills one in.
						// ACTION_SENDTO with a mailto URI limits the targets to mail apps.
						Uri uri = Uri.parse("mailto:" + address);
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		// プライバシーリンク
		TextView privacyLink = (TextView) this.findViewById(R.id.privacy_link);
		privacyLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// プライバシーポリシー
				String navigate = "http://privacy-site.example/privacy/?team=3&id=" + getString(R.string.shop_id);
				openWeb(navigate);
			}
		});		
		
		// トピック
		ImageButton footerTopicBtn = (ImageButton) this.findViewById(R.id.top_footer_btn_topics);
		footerTopicBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// トピック
				Intent intent = new Intent(HomeTopActivity.this, TopicsListActivity.class);
				startActivity(intent);
			}
		});
		
		// クーポン
		ImageButton footerCouponBtn = (ImageButton) this.findViewById(R.id.top_footer_btn_coupon);
		footerCouponBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// クーポン
				Intent intent = new Intent(HomeTopActivity.this, CouponActivity.class);
				startActivity(intent);
			}
		});	
		
		// スタンプ
		ImageButton footerStampBtn = (ImageButton) this.findViewById(R.id.top_footer_btn_stamp);
		footerStampBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// スタンプ
				Intent intent = new Intent(HomeTopActivity.this, StampTableActivity.class);
				startActivity(intent);
			}
		});	
		// ホームページ
		ImageButton footerSiteBtn = (ImageButton) this.findViewById(R.id.top_footer_btn_site);
		footerSiteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ホームページ
				Intent intent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				startActivity(intent);
			}
		});	
		
		// Opens the customer attribute screen.
		Button user_attribute = (Button) this.findViewById(R.id.customer_attribute);
		user_attribute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ユーザ属性
				Intent intent = new Intent(HomeTopActivity.this, CustomerAttributeActivity.class);
				startActivity(intent);
			}
		});
		
		Button user_menu_Btn = (Button) this.findViewById(R.id.user_menu_btn);
		user_menu_Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ユーザメニュー
				LinearLayout user_menu = (LinearLayout) findViewById(R.id.user_menu_layout);
				// isShown is true only when the menu and all its ancestors are visible. Each click
				// swaps the menu between GONE and VISIBLE and flips the arrow image to match.
				if (user_menu.isShown()) {
					user_menu.setVisibility(View.GONE);
					ImageView mImageView = (ImageView) findViewById(R.id.yajirushi);
					mImageView.setImageResource(R.drawable.yajirushi_mark_shita);
				} else {
					user_menu.setVisibility(View.VISIBLE);
					ImageView mImageView = (ImageView) findViewById(R.id.yajirushi);
					mImageView.setImageResource(R.drawable.yajirushi_mark_ue);
					final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
					// The post defers fullScroll until after the next layout pass, so the newly
					// visible menu has been measured and the scroll reaches its real bottom.
					scrollView.post(new Runnable() { 
						public void run() { 
							scrollView.fullScroll(ScrollView.FOCUS_DOWN); 
							} 
						});
				}
			}
		});
	}

	/**
	 * The argument is a package name. getPackageInfo throws NameNotFoundException when that
	 * package is not installed, which yields false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Each item starts its screen, end_settings finishes this activity, and hometop_settings
		// starts this activity again through a new intent.
		switch (item.getItemId()) {
		case R.id.topics_settings:
			intent = new Intent(this, TopicsListActivity.class);
			startActivity(intent);
			break;
		case R.id.coupon_settings:
			intent = new Intent(this, CouponActivity.class);
			startActivity(intent);
			break;
		case R.id.stamp_settings:
			intent = new Intent(this, StampTableActivity.class);
			startActivity(intent);
			break;
		case R.id.homepage_settings:
			intent = new Intent(this, HomePageActivity.class);
			startActivity(intent);
			break;
		case R.id.end_settings:
			finish();
			break;
		case R.id.hometop_settings:
			intent = new Intent(this, HomeTopActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		// Every case falls through to the superclass, so its result is returned even for items
		// handled above.
		return super.onOptionsItemSelected(item);
	}

	/* トピックの読み込み */
	private void setArticleArray(int type) {

		// Reads all rows of the given type in ascending _id order. Columns 2 to 9 are taken by
		// position from SQLiteDBHelper.COLUMN_LIST, so reordering that array shifts which value
		// lands in which list.
		SQLiteDBHelper helper = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			helper = new SQLiteDBHelper(this);
			db = helper.getReadableDatabase();
			List<String> id_list = new ArrayList<String>();
			List<String> title_list = new ArrayList<String>();
			List<String> content_list = new ArrayList<String>();
			List<String> url_list = new ArrayList<String>();
			List<String> image_list = new ArrayList<String>();
			List<String> post_date_list = new ArrayList<String>();
			List<String> start_list = new ArrayList<String>();
			List<String> end_list = new ArrayList<String>();

			String WHERE = "type=?";
			String[] WHERE_STR = { String.valueOf(type) };
			mCursor = db.query("tblShinkyuseikotsuinIzumi", SQLiteDBHelper.COLUMN_LIST,
					WHERE, WHERE_STR, null, null, "_id Asc");

			while (mCursor.moveToNext()) {
				// A NULL column makes getString return null and new String throw, which ends the
				// loop. The catch then leaves the fields as they were, because they are assigned
				// only after the loop.
				id_list.add(new String(mCursor.getString(2)));
				title_list.add(new String(mCursor.getString(3)));
				content_list.add(new String(mCursor.getString(4)));
				url_list.add(new String(mCursor.getString(5)));
				image_list.add(new String(mCursor.getString(6)));
				post_date_list.add(new String(mCursor.getString(7)));
				start_list.add(new String(mCursor.getString(8)));
				end_list.add(new String(mCursor.getString(9)));
			}
			String[] id_list_str = id_list.toArray(new String[0]);
			String[] title_list_str = title_list.toArray(new String[0]);
			String[] content_list_str = content_list.toArray(new String[0]);
			String[] url_list_str = url_list.toArray(new String[0]);
			String[] image_list_str = image_list.toArray(new String[0]);
			String[] post_date_list_str = post_date_list.toArray(new String[0]);
			String[] start_list_str = start_list.toArray(new String[0]);
			String[] end_list_str = end_list.toArray(new String[0]);

			// Type 1 keeps only titles and post dates for the unread count. Every other type
			// replaces all image arrays together, keeping them the same length.
			if (type == 1) {
				topicsTitleArray = title_list_str;
				topicsPostDateArray = post_date_list_str;
			} else {
				imageIdArray = id_list_str;
				imageTitleArray = title_list_str;
				imageContentArray = content_list_str;
				imageImageArray = image_list_str;
				imagePostDateArray = post_date_list_str;
				imageStartArray = start_list_str;
				imageEndArray = end_list_str;
			}

		} catch (Exception e) {
			;
		} finally {
			// The cursor is closed before the database in every path, including when the query
			// throws.
			if (null != mCursor) {
				mCursor.close();
			}
			if (null != db) {
				db.close();
				db = null;
			}
		}
	}

	/* 顧客分布の読み込み */
	private void setArticleCustomerArray(int type) {

		SQLiteDBHelper helper = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			helper = new SQLiteDBHelper(this);
			db = helper.getReadableDatabase();
			List<String> title_list = new ArrayList<String>();
			List<String> content_list = new ArrayList<String>();
			List<String> image_list = new ArrayList<String>();
			List<String> post_date_list = new ArrayList<String>();
			List<String> start_list = new ArrayList<String>();
			List<String> end_list = new ArrayList<String>();

			String WHERE = "type=?";
			String[] WHERE_STR = { String.valueOf(type) };
			// With no ORDER BY, row order is whatever SQLite returns, and that order decides which
			// title onCreate shows as the user ID.
			mCursor = db.query("tblShinkyuseikotsuinIzumi", SQLiteDBHelper.COLUMN_LIST,
					WHERE, WHERE_STR, null, null, null);

			while (mCursor.moveToNext()) {
				title_list.add(new String(mCursor.getString(3)));
				content_list.add(new String(mCursor.getString(4)));
				image_list.add(new String(mCursor.getString(6)));
				post_date_list.add(new String(mCursor.getString(7)));
				start_list.add(new String(mCursor.getString(8)));
				end_list.add(new String(mCursor.getString(9)));
			}
			String[] title_list_str = title_list.toArray(new String[0]);
			String[] content_list_str = content_list.toArray(new String[0]);
			String[] image_list_str = image_list.toArray(new String[0]);
			String[] post_date_list_str = post_date_list.toArray(new String[0]);
			String[] start_list_str = start_list.toArray(new String[0]);
			String[] end_list_str = end_list.toArray(new String[0]);

			customerTitleArray = title_list_str;
			customerContentArray = content_list_str;
			customerImageArray = image_list_str;
			customerPostDateArray = post_date_list_str;
			customerStartArray = start_list_str;
			customerEndArray = end_list_str;
		} catch (Exception e) {
			;
		} finally {
			if (null != mCursor) {
				mCursor.close();
			}
			if (null != db) {
				db.close();
				db = null;
			}
		}
	}

	/**
	 * Opens the named file in the app's private files directory. A missing file throws
	 * FileNotFoundException to the caller, and decodeStream returns null when the bytes are not a
	 * decodable image. In InitSetting any such exception ends the whole loading loop.
	 */
	public static final Bitmap loadBitmapLocalStorage(String id, Context cont) throws IOException,
			FileNotFoundException {

		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(cont.openFileInput(id));
			Bitmap bmp = BitmapFactory.decodeStream(in);
			return bmp;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * recycle frees each bitmap's pixel memory, so these bitmaps cannot be drawn again;
	 * InitSetting in onRestart loads fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			topMain.setImageDrawable(null);
			topMain = null;

			// Reading length here throws when the array is null; the catch then skips the
			// recycling loop.
			int surPlus = imageBitmapArray.length;

			if (surPlus > 0) {
				for (int i = 0; i < imageBitmapArray.length; i++) {
					imageBitmapArray[i].recycle();
				}
			}
			imageBitmapArray = null;
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Reads the stamp-point table with no arguments. Each row overwrites stampActivePoint with its
	 * column 1, and with no rows the field keeps its previous value.
	 */
	private void setStampActivePoint() {

		SQLiteDBHelper helper = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			helper = new SQLiteDBHelper(this);
			db = helper.getReadableDatabase();

			mCursor = db.query("tblWishLtdStampPoint", SQLiteDBHelper.COLUMN_LIST_STAMP_POINT, "", null,
					null, null, null);

			while (mCursor.moveToNext()) {
				stampActivePoint = new String(mCursor.getString(1));
			}
		} catch (Exception e) {

		} finally {
			if (null != mCursor) {
				mCursor.close();
			}
			if (null != db) {
				db.close();
				db = null;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 初期情報設定
		InitSetting();
	}

	/**
	 * Counts topics whose key is not stored as true in "read_info". The key is the title joined to
	 * the post date with no separator. For example, 3 topics with 1 marked read give the label "2"
	 * and a visible icon, while 0 unread hides both views.
	 */
	private void TopicsInfoSetting() {

		// トピック設定
		setArticleArray(1);
		// Stays 0 when the topic query failed before assigning any array, so the loop is skipped.
		Integer topicsLength=0;
		if (topicsTitleArray != null) {
			topicsLength = topicsTitleArray.length;
		}

		SharedPreferences pref = getSharedPreferences("read_info", MODE_PRIVATE);
		ImageView footerTopicsImg = (ImageView) this.findViewById(R.id.footer_topics_newicon);
		TextView footerTopicsCntLabel = (TextView) this.findViewById(R.id.footer_topics_new_cnt_label);

		int isNotOpened = 0;
		for (int i = 0; i< topicsLength; i++) {
			// Both arrays come from the same loop in setArticleArray and are assigned together, so
			// index i is valid in each.
			boolean isOpened = pref.getBoolean(topicsTitleArray[i]+topicsPostDateArray[i], false);
			if (isOpened == false) {
				isNotOpened++;
			}

		}
		// The icon and the count label are always shown or hidden together.
		if (isNotOpened > 0) {
			footerTopicsImg.setVisibility(View.VISIBLE);
			footerTopicsCntLabel.setVisibility(View.VISIBLE);
			footerTopicsCntLabel.setText(String.valueOf(isNotOpened));
		} else {
			footerTopicsImg.setVisibility(View.GONE);
			footerTopicsCntLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the unread-topic count, then loads type-2 rows and their bitmaps, then rebuilds the
	 * pager; onCreate and onRestart both call it.
	 */
	private void InitSetting() {
		// トピック設定
		TopicsInfoSetting();
		setArticleArray(2);
		Integer imageLength=0;
		// Null only when setArticleArray(2) has never assigned the arrays; an empty result gives a
		// zero-length array and no toast.
		if (imageTitleArray == null) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		} else {
			imageLength = imageTitleArray.length;
		}

		try {
			List<Bitmap> imageBitmap_list = new ArrayList<Bitmap>();

			for (int i = 0; i < imageLength; i++) {
				String url = "";
				// Rows whose image column is empty or holds the text "null" are skipped. Other
				// rows load a file named by their id, so id "12" reads "12.png".
				if (imageImageArray[i].equals("null") == false && imageImageArray[i].length() != 0) {
					url = imageIdArray[i] + ".png";
					Bitmap topics_image = loadBitmapLocalStorage(url, this);
					imageBitmap_list.add(topics_image);
				}
			}
			// Replaced only when every file loaded; one failure leaves the previous array in
			// place.
			imageBitmapArray = imageBitmap_list.toArray(new Bitmap[0]);
		} catch (Exception e) {
			;
		}

		// スワイプ画像枚数設定
		mSectionsPagerAdapter = new SectionsPagerAdapter(this);
		// The page count comes from intImageArray's length (1), not from the number of bitmaps
		// loaded. Each call creates a new adapter that replaces the previous one on the pager.
		mSectionsPagerAdapter.setPagerTotal(intImageArray.length);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * Both startScroll overloads discard the requested duration and use 300 ms, so a ViewPager
	 * scrolling through this scroller animates at a fixed speed.
	 */
	private class FixedSpeedScroller extends Scroller {
		private static final int mDuration = 300;

		public FixedSpeedScroller(Context context) {
	    	super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator intInterpolator) {
			super(context, intInterpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	    	super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
	    	super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

	// PagerAdapterを使用しています
	public class SectionsPagerAdapter extends PagerAdapter {

		// ページの総数を保存
		private Integer pagerTotal = 10;
		/**
		 * Sets the activity's inflater field, not one of its own. pagerTotal stays at its default
		 * of 10 until setPagerTotal is called.
		 */
		public SectionsPagerAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// ページの総数を設定する
		public void setPagerTotal(Integer pagerTotal) {
			this.pagerTotal = pagerTotal;
		}

		// ページの総数を取得する
		@Override
		public int getCount() {
			return pagerTotal;
		}

		// ページを生成する
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 生成
			LinearLayout convertView = (LinearLayout) inflater.inflate(R.layout.home_top_page, null);
			// The page must be added to the container here, because the returned view is also the
			// key that isViewFromObject compares.
			container.addView(convertView);
			// アイテム登録
			Integer i = intImageArray[position];
			// Each new page overwrites topMain, so onStop clears only the page created most
			// recently.
			topMain = (ImageView) convertView.findViewById(R.id.top_main);
			if (intImageArray != null) {
				// A code other than 1 leaves the layout's own image in place.
				switch (i) {
				case 1:
					topMain.setImageResource(R.drawable.top_main_01);
					break;
				default:
					break;
				}
			}
			return convertView;
		}

		// ページを削除する
		@Override
		public void destroyItem(ViewGroup parent, int position, Object obj) {
			// Viewを削除
			ViewPager pager = (ViewPager) parent;
			// obj is the view that instantiateItem returned for this position, so removing it
			// detaches that page.
			pager.removeView((View) obj);
		}

		// Viewとオブジェクトが対応するか判定する
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// True only for the same object, which works because instantiateItem returns the page
			// view itself as its key.
			return arg0.equals(arg1);
		}
	}

	//ブラウザ起動
	private void openWeb(final String url){
		// The url is final so the dialog listener can capture it, and it is parsed and opened only
		// when the user confirms.
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.dialog_message_web));

		String btnOk = getString(R.string.dialog_ok);
		String btnNg = getString(R.string.dialog_ng);
		builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(intent);
			}
		});
		builder.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.create().show();
	}
}
